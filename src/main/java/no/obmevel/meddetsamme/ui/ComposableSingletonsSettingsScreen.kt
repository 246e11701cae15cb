package no.obmevel.meddetsamme.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import no.obmevel.meddetsamme.R

/** Shared, non-capturing composable lambdas used by the settings screen. */
internal object SettingsScreenSingletons {

    /**
     * No lambda here captures state, so each value is one shared instance reused on every
     * recomposition.
     */
    val `lambda$_832711720`: @Composable () -> Unit = {
        Text(text = "Innstillinger")
    }

    /**
     * "Tilbake" is what screen readers announce for the back icon.
     */
    val `lambda$_276246728`: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_back), contentDescription = "Tilbake")
    }

    val `lambda$157096407`: @Composable () -> Unit = {
        Text(text = "URL til slim.json (valgfritt — bundlet data brukes ellers)")
    }

    /**
     * The RowScope receiver limits these to row-scoped content slots; the others fit plain
     * composable slots.
     */
    val `lambda$203084159`: @Composable RowScope.() -> Unit = {
        Text(text = "Last ned/oppdater nå")
    }

    val `lambda$_690960792`: @Composable RowScope.() -> Unit = {
        Text(text = "Vis medisinoversikt (PDF)")
    }

    val `lambda$_711751591`: @Composable RowScope.() -> Unit = {
        Text(text = "Endre")
    }

    val `lambda$1464195310`: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }

    val `lambda$371560108`: @Composable RowScope.() -> Unit = {
        Text(text = "Avbryt")
    }

    val `lambda$_262055801`: @Composable () -> Unit = {
        Text(text = "Tidspunkt for daglig varsel")
    }
}

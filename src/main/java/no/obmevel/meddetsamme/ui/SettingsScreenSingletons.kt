/*
 * Keeps the settings screen's fixed labels and icons as composable lambda values, so each lambda
 * is built once when the object initializes and the same instance goes to its slot on every
 * recomposition. The texts are literals, not string resources.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import no.obmevel.meddetsamme.R

/** Shared, non-capturing composable lambdas used by the settings screen. */
internal object SettingsScreenSingletons {

    val titleText: @Composable () -> Unit = {
        Text(text = "Innstillinger")
    }

    /**
     * painterResource needs a composition context, so it runs inside the lambda when composed
     * rather than when the object initializes.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_back), contentDescription = "Tilbake")
    }

    val festUrlLabel: @Composable () -> Unit = {
        Text(text = "URL til slim.json (valgfritt — bundlet data brukes ellers)")
    }

    /**
     * The RowScope receiver matches the content slot type of Material 3 buttons, so these lambdas
     * can be passed straight to a Button.
     */
    val downloadNowButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Last ned/oppdater nå")
    }

    val showSummaryButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Vis medisinoversikt (PDF)")
    }

    val changeButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Endre")
    }

    val okButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Avbryt")
    }

    val dailyNoticeTimeTitle: @Composable () -> Unit = {
        Text(text = "Tidspunkt for daglig varsel")
    }
}

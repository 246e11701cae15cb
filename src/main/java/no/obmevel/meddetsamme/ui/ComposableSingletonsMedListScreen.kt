package no.obmevel.meddetsamme.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import no.obmevel.meddetsamme.R

/**
 * Holds content lambdas that capture no state, so each is created once and reused across
 * compositions instead of being allocated again.
 */
internal object ComposableSingletonsMedListScreen {
    val `lambda-1`: @Composable () -> Unit = {
            Text(
                text = "Medisiner",
                )
        }

    val `lambda-2`: @Composable () -> Unit = {
            Icon(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = "Tilbake",
                )
        }

    val `lambda-3`: @Composable () -> Unit = {
            Text(
                text = "Ny medisin",
                )
        }

    /**
     * The plus sign is text rather than an icon, so titleLarge sets its size.
     */
    val `lambda-4`: @Composable () -> Unit = {
            Text(
                text = "+",
                style = MaterialTheme.typography.titleLarge,
                )
        }

    /**
     * The LazyItemScope receiver lets this be passed directly as item content of a lazy list.
     */
    val `lambda-5`: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "Ingen medisiner enn\u00e5.",
                modifier = Modifier.padding(vertical = 24.dp),
                style = MaterialTheme.typography.bodyLarge,
                )
        }

    /**
     * The theme is read when the lambda runs, not when it is stored, so a shared lambda still
     * follows theme changes.
     */
    val `lambda-6`: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "Sesong (hviler)",
                modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall,
                )
        }
}

/*
 * Holds fixed composable lambdas for a medicine list: a title, a back icon, a new-medicine label,
 * a plus sign, an empty-list row and a season header row. Each lambda is created once, when the
 * object is initialised, and reused wherever it is passed as slot content. The last two take a
 * LazyItemScope receiver, so they can only run as lazy list item content.
 */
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

internal object ComposableSingletonsMedListScreen {
    val titleText: @Composable () -> Unit = {
            Text(
                text = "Medisiner",
                )
        }

    /**
     * The contentDescription gives screen readers a label for this icon, which has no visible
     * text.
     */
    val backIcon: @Composable () -> Unit = {
            Icon(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = "Tilbake",
                )
        }

    val newMedicineText: @Composable () -> Unit = {
            Text(
                text = "Ny medisin",
                )
        }

    /**
     * The plus sign takes the larger titleLarge style, so it reads as a symbol rather than body
     * text.
     */
    val plusText: @Composable () -> Unit = {
            Text(
                text = "+",
                style = MaterialTheme.typography.titleLarge,
                )
        }

    val emptyListItem: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "Ingen medisiner enn\u00e5.",
                modifier = Modifier.padding(vertical = 24.dp),
                style = MaterialTheme.typography.bodyLarge,
                )
        }

    /**
     * Top padding is larger than bottom padding (16 vs 4 dp), which sets the header apart from the
     * rows above it and keeps it close to the rows below.
     */
    val seasonHeaderItem: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "Sesong (hviler)",
                modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall,
                )
        }
}

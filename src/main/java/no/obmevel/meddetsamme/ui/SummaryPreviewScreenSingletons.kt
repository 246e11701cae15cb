/*
 * Holds the summary preview screen's title and icons as single lambda instances, so the same
 * object reaches its slot on each recomposition.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import no.obmevel.meddetsamme.R

/** Shared, non-capturing composable lambdas used by the summary preview screen. */
internal object SummaryPreviewScreenSingletons {

    val titleText: @Composable () -> Unit = {
        Text(text = "Medisinoversikt")
    }

    val backIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_back), contentDescription = "Tilbake")
    }

    /**
     * The content description gives screen readers a label for this icon-only share action, which
     * has no visible text.
     */
    val shareIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_share), contentDescription = "Del PDF")
    }
}

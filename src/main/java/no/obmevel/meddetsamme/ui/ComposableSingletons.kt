/*
 * Holds fixed Compose UI fragments as properties of a single object: icons, the empty-list
 * placeholder, button labels and the battery-notice dialog texts. Each lambda is created once,
 * when the object is first used, and the same instance is handed to every caller on every
 * recomposition. The receiver type of each property decides which slot it fits: LazyItemScope for
 * lazy list items, RowScope for button content, and no receiver for plain slots. Nothing here
 * reads or changes state, so the fragments can be passed around in any order.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import no.obmevel.meddetsamme.R

/**
 * Composable singletons — composable lambdas used by TodayScreen that capture no state, kept as
 * single shared instances.
 */
internal object ComposableSingletons {

    /**
     * The content descriptions on these icons are what accessibility services announce, since the
     * icons carry no visible label.
     */
    val historyIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_history), contentDescription = "Historikk")
    }
    val medsIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_meds), contentDescription = "Medisiner")
    }
    val inventoryIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_inventory), contentDescription = "Lager")
    }
    val settingsIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_settings), contentDescription = "Innstillinger")
    }

    /**
     * The LazyItemScope receiver matches the content parameter of a lazy list item, so this lambda
     * can be passed straight to item without wrapping.
     */
    val cloudRestoreItem: @Composable LazyItemScope.() -> Unit = {
        CloudRestoreCard()
    }

    /**
     * The placeholder fills the width, adds 64 dp above and below, and centres the icon and two
     * texts with 12 dp between them.
     */
    val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 64.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription makes accessibility services skip this icon, leaving the
            // two texts below to carry the message.
            Icon(
                painter = painterResource(R.drawable.ic_meds),
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = MaterialTheme.colorScheme.outline,
            )
            Text(
                "Ingen doser i dag",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                "Legg til medisiner via pilleikonet øverst.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons.
     */
    val takeNowButtonText: @Composable RowScope.() -> Unit = {
        Text("Ta nå")
    }

    val skipButtonText: @Composable RowScope.() -> Unit = {
        Text("Hopp over")
    }

    val postponeButtonText: @Composable RowScope.() -> Unit = {
        Text("Utsett")
    }

    val undoButtonText: @Composable RowScope.() -> Unit = {
        Text("Angre")
    }

    val restoreButtonText: @Composable RowScope.() -> Unit = {
        Text("Gjenopprett")
    }

    val discardCopyButtonText: @Composable RowScope.() -> Unit = {
        Text("Forkast kopien")
    }

    val setUpButtonText: @Composable RowScope.() -> Unit = {
        Text("Sett opp")
    }

    val notNowButtonText: @Composable RowScope.() -> Unit = {
        Text("Ikke nå")
    }

    /**
     * Having no receiver lets this fit slots typed as a plain composable lambda, such as a dialog
     * title or text.
     */
    val reminderHeadingText: @Composable () -> Unit = {
        Text("Pålitelige påminnelser")
    }

    val batteryNoticeText: @Composable () -> Unit = {
        Text(
            "For at dosevarsler skal komme presist må appen unntas fra batterioptimalisering. " +
                "Uten dette kan varsler forsinkes eller utebli.",
        )
    }

    val allowButtonText: @Composable RowScope.() -> Unit = {
        Text("Tillat")
    }

    /**
     * This shows the same text as notNowButtonText but is a separate lambda instance.
     */
    val notNowDialogButtonText: @Composable RowScope.() -> Unit = {
        Text("Ikke nå")
    }
}

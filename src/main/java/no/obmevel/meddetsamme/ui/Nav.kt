/*
 * Holds a back stack of screens in Compose state and draws the top one, and system back pops only
 * while more than one screen remains.
 */
package no.obmevel.meddetsamme.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class Nav(initial: Screen) {
    /**
     * Each push or pop assigns a new list, which Compose observes. Pop never drops the last entry,
     * so current never reads from an empty list.
     */
    private var stack by mutableStateOf(listOf<Screen>(initial))
    val current: Screen get() = stack.last()
    val canGoBack: Boolean get() = stack.size > 1
    fun push(screen: Screen) { stack = stack + screen }
    fun pop() { if (canGoBack) stack = stack.dropLast(1) }
}

@Composable
fun AppRoot() {
    // remember keeps one Nav across recompositions.
    val nav = remember { Nav(Screen.Today) }
    BackHandler(enabled = nav.canGoBack) { nav.pop() }
    when (val s = nav.current) {
        is Screen.Today -> TodayScreen(nav)
        is Screen.MedList -> MedListScreen(nav)
        is Screen.MedEdit -> MedEditScreen(nav, s.medId)
        is Screen.Inventory -> InventoryScreen(nav)
        is Screen.ItemEdit -> ItemEditScreen(nav, s.itemId)
        is Screen.Settings -> SettingsScreen(nav)
        is Screen.BackupSettings -> BackupSettingsScreen(nav)
        is Screen.SummaryPreview -> SummaryPreviewScreen(nav)
        is Screen.History -> HistoryScreen(nav)
    }
}

package no.obmevel.meddetsamme.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun AppRoot() {
    // remember keeps this stack across recompositions, but not across configuration changes or
    // process death.
    val nav = remember { Nav(Screen.Today) }
    // While disabled, back falls through to the system default handler.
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

/*
 * Defines a closed set of navigation destinations, with objects for fixed screens and data classes
 * for screens carrying an id.
 */
package no.obmevel.meddetsamme.ui

/** Lettvekts skjerm-navigasjon. */
sealed interface Screen {
    data object Today : Screen
    data object MedList : Screen
    /**
     * medId is nullable, and data-class equality compares it, so MedEdit(null) equals
     * MedEdit(null).
     */
    data class MedEdit(val medId: Long?) : Screen
    data object Inventory : Screen
    data class ItemEdit(val itemId: Long?) : Screen
    data object Settings : Screen
    data object BackupSettings : Screen
    data object SummaryPreview : Screen
    data object History : Screen
}

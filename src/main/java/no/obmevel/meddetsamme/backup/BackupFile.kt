package no.obmevel.meddetsamme.backup

import kotlinx.serialization.Serializable

/**
 * Top-level JSON document.
 *
 * [inventoryItems] may be absent from a document, in which case it defaults
 * to empty.
 */
@Serializable
data class BackupFile(
    val version: Int,
    val exportedAtMillis: Long,
    val inventoryItems: List<InventoryItemDto> = emptyList(),
    val medications: List<MedicationDto>,
    val doseTimes: List<DoseTimeDto>,
    val doseLogs: List<DoseLogDto>,
) {
    companion object {
        /**
         * The current document version. Because inventoryItems defaults to empty, documents
         * without that field still parse.
         */
        const val VERSION = 2
    }
}

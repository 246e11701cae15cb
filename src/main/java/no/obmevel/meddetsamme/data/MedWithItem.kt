/*
 * Pairs a medication with the inventory item its itemId references; displayName joins the item's
 * name and strength and trims spaces at both ends.
 */
package no.obmevel.meddetsamme.data

import androidx.room.Embedded
import androidx.room.Relation

/** Joined view for display. */
data class MedWithItem(
    @Embedded val med: Medication,
    @Relation(parentColumn = "itemId", entityColumn = "id") val item: InventoryItem,
) {
    val displayName: String get() = "${item.name} ${item.strength}".trim()
}

package no.obmevel.meddetsamme.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An inventory item = a product you hold supply of: identity + current stock.
 * One row per medicine product (e.g. "Sertralin Orifarm 50 mg" regardless of
 * how many times or at what doses you take it). Required schedules attach via
 * [Medication] rows keyed to this id; a scheduleless item is OTC.
 *
 * The inventory fields live here because supply and the prescriber's forms
 * are about the product, not about a particular schedule.
 */
@Entity(tableName = "inventory_item")
data class InventoryItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    /** Display strength, e.g. "50 mg". */
    val strength: String,
    /** What one scheduled dose consumes from inventory, e.g. "tablett". */
    val unit: String,
    val form: MedForm,
    val atcCode: String? = null,
    val packageSize: Double? = null,
    /** Inventory in [unit]s (0 = not tracked). Fractional amounts are allowed. */
    val stockUnits: Double = 0.0,
    /** Refill reminder lead time in days. */
    val lowStockLeadDays: Int = 7,
    /** Prescription-form validity end (epoch day), if known. */
    val rxExpiryEpochDay: Long? = null,
    val refillsRemaining: Int? = null,
)

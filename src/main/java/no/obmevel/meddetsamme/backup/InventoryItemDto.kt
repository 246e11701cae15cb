package no.obmevel.meddetsamme.backup

import kotlinx.serialization.Serializable

/**
 * Én oppføring på lagerlisten.
 */
@Serializable
data class InventoryItemDto(
    val id: Long,
    val name: String,
    val strength: String = "",
    val unit: String,
    val form: String,
    val atcCode: String? = null,
    val packageSize: Double? = null,
    val stockUnits: Double = 0.0,
    val lowStockLeadDays: Int = 7,
    val rxExpiryEpochDay: Long? = null,
    val refillsRemaining: Int? = null,
)

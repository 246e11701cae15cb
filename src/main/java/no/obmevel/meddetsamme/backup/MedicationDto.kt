/*
 * Holds one medication record as a kotlinx-serializable value: id, food and active flags, notes,
 * and optional stock, prescription and code fields.
 */
package no.obmevel.meddetsamme.backup

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails if it is missing, while any other absent field takes
 * its default.
 */
@Serializable
data class MedicationDto(
    val id: Long,
    val itemId: Long? = null,
    val withFood: Boolean = false,
    val notes: String = "",
    val active: Boolean = true,

    val name: String? = null,
    val strength: String? = null,
    val unit: String? = null,
    val form: String? = null,
    val inventoryUnits: Double? = null,
    val packageSize: Double? = null,
    val lowStockLeadDays: Int? = null,
    val rxExpiryEpochDay: Long? = null,
    val refillsRemaining: Int? = null,
    val atcCode: String? = null
)

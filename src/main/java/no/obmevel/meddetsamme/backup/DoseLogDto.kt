/*
 * Serializable data record of one dose log entry.
 */
package no.obmevel.meddetsamme.backup

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; they then become null or zero.
 */
@Serializable
data class DoseLogDto(
    val id: Long,
    val medId: Long,
    val doseTimeId: Long? = null,
    val scheduledAtMillis: Long,
    val amount: Double,
    val status: String,
    val actionedAtMillis: Long? = null,
    val nagCount: Int = 0
)

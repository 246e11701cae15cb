package no.obmevel.meddetsamme.backup

import kotlinx.serialization.Serializable

/** Serialized form of a DoseTime row, including its schedule fields. */
@Serializable
data class DoseTimeDto(
    val id: Long,
    val medId: Long,
    val minuteOfDay: Int,
    val amount: Double,
    val daysOfWeekMask: Int,
    val intervalDays: Int,
    val anchorEpochDay: Long? = null,
    // Cycle schedule — both 0 means "no cycle".
    val cycleActiveDays: Int = 0,
    val cycleLengthDays: Int = 0,
    val startEpochDay: Long? = null,
    val endEpochDay: Long? = null,
    // Season mask — 0 means "no season for this dose row".
    val seasonStartMmdd: Int = 0,
    val seasonEndMmdd: Int = 0,
)

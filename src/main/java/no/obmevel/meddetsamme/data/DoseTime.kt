package no.obmevel.meddetsamme.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Ett klokkeslett da en dose skal tas for en gitt medisin.
 *
 * [minuteOfDay] regnes i minutter etter midnatt (0..1439), slik at klokkeslett
 * som 08:30 blir 8*60+30 = 510 -- naturlig for sammenligning og sortering.
 *
 * @param daysOfWeekMask Bitfelt for ukedagene. 0x7F (alle 7 dager) er standard.
 * @param intervalDays Intervall i dager for dosering. Standard = 0.
 * @param anchorEpochDay Forankringsdag for intervalldosering, eller null.
 * @param cycleActiveDays Antall aktive dager i en syklus. Standard = 0.
 * @param cycleLengthDays Totalt antall dager i en syklus. Standard = 0.
 * @param startEpochDay Startdag for doseringen, eller null.
 * @param endEpochDay Sluttdag for doseringen, eller null.
 * @param seasonStartMmdd Sesongstart som MMDD. Standard = 0.
 * @param seasonEndMmdd Sesongslutt som MMDD. Standard = 0.
 */
@Entity(
    tableName = "dose_time",
    foreignKeys = [ForeignKey(
        entity = Medication::class,
        parentColumns = ["id"],
        childColumns = ["medId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("medId")]
)
/**
 * Each row belongs to one medication: deleting that medication also deletes its dose times through
 * the cascading foreign key, and the medId index serves the per-medication queries. The default
 * daysOfWeekMask sets all seven low bits (0b1111111 = 127). Storing minuteOfDay as a plain int
 * lets queries sort doses chronologically.
 */
data class DoseTime(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val medId: Long,
    val minuteOfDay: Int, // 0..1439
    val amount: Double,
    val daysOfWeekMask: Int = 0b1111111, // all dager som default (daglig)
    // --- Scheduling ---
    val intervalDays: Int = 0,
    val anchorEpochDay: Long? = null,
    val cycleActiveDays: Int = 0,
    val cycleLengthDays: Int = 0,
    val startEpochDay: Long? = null,
    val endEpochDay: Long? = null,
    val seasonStartMmdd: Int = 0,
    val seasonEndMmdd: Int = 0
)

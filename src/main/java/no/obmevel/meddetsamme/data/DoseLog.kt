/*
 * Room entity recording one scheduled dose of a medication and what became of it.
 */
package no.obmevel.meddetsamme.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "dose_log",
    foreignKeys = [
        ForeignKey(
            entity = Medication::class,
            parentColumns = ["id"],
            childColumns = ["medId"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("medId"), Index("doseTimeId"), Index("scheduledAtMillis")],
)
/**
 * Deleting the parent Medication deletes its logs through the cascading key; doseTimeId may be
 * null, and id 0 lets Room generate the key.
 */
data class DoseLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val medId: Long,
    val doseTimeId: Long?,
    /** The scheduled occurrence this log covers (= occurrence id with doseTimeId). */
    val scheduledAtMillis: Long,
    val amount: Double,
    val status: DoseStatus = DoseStatus.PENDING,
    val actionedAtMillis: Long? = null,
    val nagCount: Int = 0,
)

package no.obmevel.meddetsamme.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Den brukerens egen relasjon til et legemiddel. */
@Entity(
    tableName = "medication",
    foreignKeys = [ForeignKey(
        entity = InventoryItem::class,
        parentColumns = ["id"],
        childColumns = ["itemId"],
        onDelete = ForeignKey.RESTRICT,
    )],
    indices = [Index("itemId")],
)
/**
 * RESTRICT blocks deleting an InventoryItem while any medication row still points to it.
 */
data class Medication(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val itemId: Long,
    val withFood: Boolean = false,
    val notes: String = "",
    /** Går pillen fortsatt, eller er relasjonen lagt på is/avsluttet? */
    val active: Boolean = true,
)

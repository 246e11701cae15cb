/*
 * Declares the Room queries for the inventory table. These cover insert and update, listing items
 * by name either once or as a Flow that re-emits, lookup by id, and stock changes made with SQL
 * arithmetic. It also deletes items and counts the active medications that point at an item.
 */
package no.obmevel.meddetsamme.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface InventoryDao {
    @Insert
    suspend fun insert(item: InventoryItem): Long

    @Update
    suspend fun update(item: InventoryItem)

    @Query("SELECT * FROM inventory ORDER BY name")
    fun observeAll(): Flow<List<InventoryItem>>

    @Query("SELECT * FROM inventory ORDER BY name")
    suspend fun getAll(): List<InventoryItem>

    @Query("SELECT * FROM inventory WHERE id = :id")
    suspend fun getById(id: Long): InventoryItem?

    @Query("UPDATE inventory SET remaining = remaining - :amount WHERE id = :id")
    suspend fun decrementStock(id: Long, amount: Double)

    /**
     * Like the decrement above, this adds to remaining inside one UPDATE rather than through a
     * read-then-write. An unknown id changes no row.
     */
    @Query("UPDATE inventory SET remaining = remaining + :amount WHERE id = :id")
    suspend fun addStock(id: Long, amount: Double)

    @Query("DELETE FROM inventory WHERE id = :id")
    suspend fun delete(id: Long)

    /** Number of active medications pointing at this supply. */
    @Query("SELECT COUNT(*) FROM medication WHERE inventoryId = :id AND active = 1")
    suspend fun referencingMedCount(id: Long): Int
}

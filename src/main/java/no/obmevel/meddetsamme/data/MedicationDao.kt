/*
 * Stores and reads medication rows through Room, returning each with its inventory item as
 * MedWithItem in transactional reads; the active-only queries and deactivate work together, so
 * paused rows stay stored but hidden.
 */
package no.obmevel.meddetsamme.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MedicationDao {

    /**
     * Returns the generated row id; itemId must match an existing InventoryItem, or the foreign
     * key rejects the insert.
     */
    @Insert
    suspend fun insert(medication: Medication): Long

    @Update
    suspend fun update(medication: Medication)

    @Query("DELETE FROM medication WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * Soft removal: the row stays in getAllWithItems but leaves the active-only results.
     */
    @Query("UPDATE medication SET active = 0 WHERE id = :id")
    suspend fun deactivate(id: Long)

    @Transaction
    @Query("SELECT * FROM medication WHERE id = :id")
    suspend fun getById(id: Long): MedWithItem?

    @Query("SELECT * FROM medication WHERE id = :id")
    suspend fun getRawById(id: Long): Medication?

    @Transaction
    @Query("SELECT * FROM medication WHERE active = 1 ORDER BY id")
    fun observeActive(): Flow<List<MedWithItem>>

    @Transaction
    @Query("SELECT * FROM medication WHERE active = 1 ORDER BY id")
    suspend fun getActive(): List<MedWithItem>

    @Transaction
    @Query("SELECT * FROM medication ORDER BY id")
    suspend fun getAllWithItems(): List<MedWithItem>
}

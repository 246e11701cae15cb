/*
 * Reads every row of four tables for a backup and restores one by clearing medications and
 * inventory items, then reinserting all four lists. Every insert uses REPLACE, so a row whose
 * primary key already exists is overwritten instead of failing.
 */
package no.obmevel.meddetsamme.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface BackupDao {
    @Query("SELECT * FROM inventory_items")
    suspend fun allInventoryItems(): List<InventoryItem>

    @Query("SELECT * FROM medications")
    suspend fun allMedications(): List<Medication>

    @Query("SELECT * FROM dose_times")
    suspend fun allDoseTimes(): List<DoseTime>

    @Query("SELECT * FROM dose_logs")
    suspend fun allDoseLogs(): List<DoseLog>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInventoryItems(items: List<InventoryItem>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMedications(meds: List<Medication>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDoseTimes(doseTimes: List<DoseTime>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDoseLogs(logs: List<DoseLog>)

    @Query("DELETE FROM medications")
    suspend fun clearMedications()

    @Query("DELETE FROM inventory_items")
    suspend fun clearInventoryItems()

    /**
     * Room runs this body in one transaction, so if any insert throws, the deletes roll back too
     * and the earlier data stays.
     */
    @Transaction
    suspend fun replaceAll(
        items: List<InventoryItem>,
        meds: List<Medication>,
        doseTimes: List<DoseTime>,
        logs: List<DoseLog>
    ) {
        clearMedications() // dose_times cascade-delete
        clearInventoryItems()
        insertInventoryItems(items)
        insertMedications(meds)
        insertDoseTimes(doseTimes)
        // No delete is issued for dose_logs here, so incoming logs replace only existing rows that
        // share their id.
        insertDoseLogs(logs)
    }
}

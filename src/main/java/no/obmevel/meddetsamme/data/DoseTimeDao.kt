/*
 * Room DAO for dose times: reads come sorted by minuteOfDay, either as a Flow that re-emits on
 * change or as one-shot suspend calls, and writes go through insert, update and delete by id.
 */
package no.obmevel.meddetsamme.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DoseTimeDao {

    @Query("SELECT * FROM dose_times WHERE medId = :medId ORDER BY minuteOfDay")
    fun observeForMed(medId: Long): Flow<List<DoseTime>>

    @Query("SELECT * FROM dose_times WHERE medId = :medId ORDER BY minuteOfDay")
    suspend fun getForMed(medId: Long): List<DoseTime>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM dose_times WHERE id = :id")
    suspend fun getById(id: Long): DoseTime?

    /** Alle dose-tider fra kun aktive (ikke-arkiverte) medisiner */
    @Query("SELECT dt.* FROM dose_times dt INNER JOIN medications m ON dt.medId = m.id WHERE m.archived = 0")
    suspend fun getAllForActiveMeds(): List<DoseTime>

    /**
     * Returns the new row id; leaving id at 0 lets Room generate it.
     */
    @Insert
    suspend fun insert(doseTime: DoseTime): Long

    @Update
    suspend fun update(doseTime: DoseTime)

    /**
     * An unknown id deletes nothing and raises no error.
     */
    @Query("DELETE FROM dose_times WHERE id = :id")
    suspend fun delete(id: Long)
}

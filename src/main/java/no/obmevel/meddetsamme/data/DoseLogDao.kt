/*
 * Reads and updates rows of dose_logs: lookups by id or occurrence, half-open time-range reads as
 * a list or an observed Flow, and selection of logs that still need reminders. Status and nag
 * count are changed by id.
 */
package no.obmevel.meddetsamme.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DoseLogDao {
    /**
     * Uses Room's default ABORT on conflict and returns the generated row id.
     */
    @Insert
    suspend fun insert(log: DoseLog): Long

    @Query("SELECT * FROM dose_logs WHERE id = :id")
    suspend fun getById(id: Long): DoseLog?

    @Query(
        "SELECT * FROM dose_logs WHERE doseTimeId = :doseTimeId AND scheduledAtMillis = :scheduledAtMillis"
    )
    suspend fun getForOccurrence(doseTimeId: Long, scheduledAtMillis: Long): DoseLog?

    @Query(
        "SELECT * FROM dose_logs WHERE scheduledAtMillis >= :fromMillis AND scheduledAtMillis < :toMillis"
    )
    /**
     * The range is half-open, so a log at exactly toMillis belongs to the next window and adjacent
     * windows never share a log.
     */
    suspend fun getRange(fromMillis: Long, toMillis: Long): List<DoseLog>

    @Query(
        "SELECT * FROM dose_logs WHERE scheduledAtMillis >= :fromMillis AND scheduledAtMillis < :toMillis"
    )
    /**
     * Room emits a fresh list whenever dose_logs changes.
     */
    fun observeRange(fromMillis: Long, toMillis: Long): Flow<List<DoseLog>>

    /**
     * Newest scheduled logs come first.
     */
    @Query("SELECT * FROM dose_logs WHERE status IN ('PENDING','TAKEN') ORDER BY scheduledAtMillis DESC")
    suspend fun getUnresolved(): List<DoseLog>

    /**
     * Logs at the given occurrence time that are still open: PENDING, or TAKEN with fewer than
     * maxNag nags so far.
     */
    @Query(
        "SELECT * FROM dose_logs WHERE scheduledAtMillis = :scheduledAtMillis " +
            "AND (status = 'PENDING' OR (status = 'TAKEN' AND nagCount < :maxNag))"
    )
    /**
     * With maxNag 3, a TAKEN log with nagCount 2 is returned, but one with nagCount 3 is not.
     */
    suspend fun getActiveAtOccurrence(scheduledAtMillis: Long, maxNag: Int): List<DoseLog>

    @Query("UPDATE dose_logs SET status = :status, actionedAtMillis = :actionedAtMillis WHERE id = :id")
    suspend fun setStatus(id: Long, status: DoseStatus, actionedAtMillis: Long?)

    @Query("UPDATE dose_logs SET nagCount = :nagCount WHERE id = :id")
    suspend fun setNagCount(id: Long, nagCount: Int)

    /** Sum of taken doses for a medication since a given time. */
    @Query(
        "SELECT COALESCE(SUM(amount), 0) FROM dose_logs " +
            "WHERE medId = :medId AND status = 'TAKEN' AND scheduledAtMillis >= :fromMillis"
    )
    /**
     * COALESCE gives 0.0 instead of null when no taken log matches.
     */
    suspend fun takenAmountSince(medId: Long, fromMillis: Long): Double
}

/*
 * Reads and writes rows of the dose_log table for Room and maps each row to and from a DoseLog.
 * Each suspend query passes a block to performSuspending, which prepares the SQL and binds
 * arguments by 1-based position. The block looks up column indexes by name, builds one DoseLog per
 * row and closes the statement when done. Reads run read-only outside a transaction, and writes
 * run in write mode inside a transaction. observeRange wraps the same kind of query in a Flow that
 * re-runs when dose_log changes. DoseStatus is stored as its constant name in text, through a pair
 * of private converters.
 */
package no.obmevel.meddetsamme.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
public class DoseLogDao_Impl(
  __db: RoomDatabase,
) : DoseLogDao {
  /**
   * The single database handle shared by every method. All connections, including the one the
   * insert adapter writes through, come from it.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert, so the INSERT text and the bind logic are not
   * rebuilt on each call.
   */
  private val __insertAdapterOfDoseLog: EntityInsertAdapter<DoseLog>
  init {
    this.__db = __db
    this.__insertAdapterOfDoseLog = object : EntityInsertAdapter<DoseLog>() {
      // nullif(?, 0) turns an id bound as 0 into NULL, so SQLite assigns the key itself. A DoseLog
      // with id 0 gets a new id, while one with id 7 is written as 7. OR ABORT makes a constraint
      // violation, such as a clash on id, fail the statement with an exception instead of
      // replacing the existing row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `dose_log` (`id`,`medId`,`doseTimeId`,`scheduledAtMillis`,`amount`,`status`,`actionedAtMillis`,`nagCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // The bind positions 1 to 8 must follow the column order in the INSERT text above.
      // Reordering either side without the other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: DoseLog) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.medId)
        val _tmpDoseTimeId: Long? = entity.doseTimeId
        // Nullable fields are bound as SQL NULL rather than a number, so reads can tell an absent
        // value apart from 0 through isNull.
        if (_tmpDoseTimeId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpDoseTimeId)
        }
        statement.bindLong(4, entity.scheduledAtMillis)
        statement.bindDouble(5, entity.amount)
        // The status goes in as text through the same converter that the read paths reverse, so
        // the stored strings are only the four constant names.
        statement.bindText(6, __DoseStatus_enumToString(entity.status))
        val _tmpActionedAtMillis: Long? = entity.actionedAtMillis
        if (_tmpActionedAtMillis == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpActionedAtMillis)
        }
        // SQLite integers are bound through bindLong, so the Int count is widened here. Reads
        // narrow it back with toInt.
        statement.bindLong(8, entity.nagCount.toLong())
      }
    }
  }

  /**
   * Runs in write mode inside a transaction. The returned value is the new row's id, which is the
   * generated id when the entity's id was 0.
   */
  public override suspend fun insert(log: DoseLog): Long = performSuspending(__db, false, true) {
      _connection ->
    val _result: Long = __insertAdapterOfDoseLog.insertAndReturnId(_connection, log)
    _result
  }

  /**
   * Returns null when no row has the given id. Otherwise it returns the first row the statement
   * yields.
   */
  public override suspend fun getById(id: Long): DoseLog? {
    val _sql: String = "SELECT * FROM dose_log WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Column indexes are resolved by name once, before stepping, because SELECT * gives no
        // fixed column order. A missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedId: Int = getColumnIndexOrThrow(_stmt, "medId")
        val _columnIndexOfDoseTimeId: Int = getColumnIndexOrThrow(_stmt, "doseTimeId")
        val _columnIndexOfScheduledAtMillis: Int = getColumnIndexOrThrow(_stmt, "scheduledAtMillis")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfActionedAtMillis: Int = getColumnIndexOrThrow(_stmt, "actionedAtMillis")
        val _columnIndexOfNagCount: Int = getColumnIndexOrThrow(_stmt, "nagCount")
        val _result: DoseLog?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedId: Long
          _tmpMedId = _stmt.getLong(_columnIndexOfMedId)
          val _tmpDoseTimeId: Long?
          if (_stmt.isNull(_columnIndexOfDoseTimeId)) {
            _tmpDoseTimeId = null
          } else {
            _tmpDoseTimeId = _stmt.getLong(_columnIndexOfDoseTimeId)
          }
          val _tmpScheduledAtMillis: Long
          _tmpScheduledAtMillis = _stmt.getLong(_columnIndexOfScheduledAtMillis)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpStatus: DoseStatus
          // Text that is not one of the four names throws IllegalArgumentException from the
          // converter, and that fails the whole read.
          _tmpStatus = __DoseStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpActionedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfActionedAtMillis)) {
            _tmpActionedAtMillis = null
          } else {
            _tmpActionedAtMillis = _stmt.getLong(_columnIndexOfActionedAtMillis)
          }
          val _tmpNagCount: Int
          // toInt keeps only the low 32 bits, so a stored value outside Int range comes back
          // changed.
          _tmpNagCount = _stmt.getLong(_columnIndexOfNagCount).toInt()
          _result = DoseLog(_tmpId, _tmpMedId, _tmpDoseTimeId, _tmpScheduledAtMillis, _tmpAmount,
              _tmpStatus, _tmpActionedAtMillis, _tmpNagCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the log for one scheduled occurrence of a dose time. There is no ORDER BY, so if several
   * rows match, the one returned is whichever SQLite yields first. Rows whose doseTimeId is NULL
   * never match, because NULL = ? is not true.
   */
  public override suspend fun getForOccurrence(doseTimeId: Long, scheduledAtMillis: Long):
      DoseLog? {
    val _sql: String = "SELECT * FROM dose_log WHERE doseTimeId = ? AND scheduledAtMillis = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, doseTimeId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, scheduledAtMillis)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedId: Int = getColumnIndexOrThrow(_stmt, "medId")
        val _columnIndexOfDoseTimeId: Int = getColumnIndexOrThrow(_stmt, "doseTimeId")
        val _columnIndexOfScheduledAtMillis: Int = getColumnIndexOrThrow(_stmt, "scheduledAtMillis")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfActionedAtMillis: Int = getColumnIndexOrThrow(_stmt, "actionedAtMillis")
        val _columnIndexOfNagCount: Int = getColumnIndexOrThrow(_stmt, "nagCount")
        val _result: DoseLog?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedId: Long
          _tmpMedId = _stmt.getLong(_columnIndexOfMedId)
          val _tmpDoseTimeId: Long?
          if (_stmt.isNull(_columnIndexOfDoseTimeId)) {
            _tmpDoseTimeId = null
          } else {
            _tmpDoseTimeId = _stmt.getLong(_columnIndexOfDoseTimeId)
          }
          val _tmpScheduledAtMillis: Long
          _tmpScheduledAtMillis = _stmt.getLong(_columnIndexOfScheduledAtMillis)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpStatus: DoseStatus
          _tmpStatus = __DoseStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpActionedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfActionedAtMillis)) {
            _tmpActionedAtMillis = null
          } else {
            _tmpActionedAtMillis = _stmt.getLong(_columnIndexOfActionedAtMillis)
          }
          val _tmpNagCount: Int
          _tmpNagCount = _stmt.getLong(_columnIndexOfNagCount).toInt()
          _result = DoseLog(_tmpId, _tmpMedId, _tmpDoseTimeId, _tmpScheduledAtMillis, _tmpAmount,
              _tmpStatus, _tmpActionedAtMillis, _tmpNagCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unresolved means PENDING or SNOOZED, with the earliest scheduled entry first. The result is an
   * empty list when nothing is open.
   */
  public override suspend fun getUnresolved(): List<DoseLog> {
    // These quoted literals must equal what __DoseStatus_enumToString writes, or matching rows are
    // silently left out.
    val _sql: String = "SELECT * FROM dose_log WHERE status IN ('PENDING', 'SNOOZED') ORDER BY scheduledAtMillis"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedId: Int = getColumnIndexOrThrow(_stmt, "medId")
        val _columnIndexOfDoseTimeId: Int = getColumnIndexOrThrow(_stmt, "doseTimeId")
        val _columnIndexOfScheduledAtMillis: Int = getColumnIndexOrThrow(_stmt, "scheduledAtMillis")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfActionedAtMillis: Int = getColumnIndexOrThrow(_stmt, "actionedAtMillis")
        val _columnIndexOfNagCount: Int = getColumnIndexOrThrow(_stmt, "nagCount")
        val _result: MutableList<DoseLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedId: Long
          _tmpMedId = _stmt.getLong(_columnIndexOfMedId)
          val _tmpDoseTimeId: Long?
          if (_stmt.isNull(_columnIndexOfDoseTimeId)) {
            _tmpDoseTimeId = null
          } else {
            _tmpDoseTimeId = _stmt.getLong(_columnIndexOfDoseTimeId)
          }
          val _tmpScheduledAtMillis: Long
          _tmpScheduledAtMillis = _stmt.getLong(_columnIndexOfScheduledAtMillis)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpStatus: DoseStatus
          _tmpStatus = __DoseStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpActionedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfActionedAtMillis)) {
            _tmpActionedAtMillis = null
          } else {
            _tmpActionedAtMillis = _stmt.getLong(_columnIndexOfActionedAtMillis)
          }
          val _tmpNagCount: Int
          _tmpNagCount = _stmt.getLong(_columnIndexOfNagCount).toInt()
          _item = DoseLog(_tmpId, _tmpMedId, _tmpDoseTimeId, _tmpScheduledAtMillis, _tmpAmount,
              _tmpStatus, _tmpActionedAtMillis, _tmpNagCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Open entries at one exact scheduled instant whose nagCount has not gone past maxNag. The bound
   * is inclusive: with maxNag 3, a row at nagCount 3 is returned and one at 4 is not. Ordering by
   * id gives a stable order between calls.
   */
  public override suspend fun getActiveAtOccurrence(scheduledAtMillis: Long, maxNag: Int):
      List<DoseLog> {
    val _sql: String = """
        |SELECT * FROM dose_log
        |           WHERE scheduledAtMillis = ?
        |             AND status IN ('PENDING', 'SNOOZED')
        |             AND nagCount <= ?
        |           ORDER BY id
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, scheduledAtMillis)
        _argIndex = 2
        // Widened for bindLong. SQLite then compares it with the stored integer nagCount.
        _stmt.bindLong(_argIndex, maxNag.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedId: Int = getColumnIndexOrThrow(_stmt, "medId")
        val _columnIndexOfDoseTimeId: Int = getColumnIndexOrThrow(_stmt, "doseTimeId")
        val _columnIndexOfScheduledAtMillis: Int = getColumnIndexOrThrow(_stmt, "scheduledAtMillis")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfActionedAtMillis: Int = getColumnIndexOrThrow(_stmt, "actionedAtMillis")
        val _columnIndexOfNagCount: Int = getColumnIndexOrThrow(_stmt, "nagCount")
        val _result: MutableList<DoseLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedId: Long
          _tmpMedId = _stmt.getLong(_columnIndexOfMedId)
          val _tmpDoseTimeId: Long?
          if (_stmt.isNull(_columnIndexOfDoseTimeId)) {
            _tmpDoseTimeId = null
          } else {
            _tmpDoseTimeId = _stmt.getLong(_columnIndexOfDoseTimeId)
          }
          val _tmpScheduledAtMillis: Long
          _tmpScheduledAtMillis = _stmt.getLong(_columnIndexOfScheduledAtMillis)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpStatus: DoseStatus
          _tmpStatus = __DoseStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpActionedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfActionedAtMillis)) {
            _tmpActionedAtMillis = null
          } else {
            _tmpActionedAtMillis = _stmt.getLong(_columnIndexOfActionedAtMillis)
          }
          val _tmpNagCount: Int
          _tmpNagCount = _stmt.getLong(_columnIndexOfNagCount).toInt()
          _item = DoseLog(_tmpId, _tmpMedId, _tmpDoseTimeId, _tmpScheduledAtMillis, _tmpAmount,
              _tmpStatus, _tmpActionedAtMillis, _tmpNagCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Not suspend: the query runs when the Flow is collected, and runs again with a fresh list each
   * time the dose_log table is invalidated by a write. The range is half-open, so 1000 to 2000
   * includes 1000 and 1999 but not 2000, and back-to-back windows never share a row.
   */
  public override fun observeRange(fromMillis: Long, toMillis: Long): Flow<List<DoseLog>> {
    val _sql: String = "SELECT * FROM dose_log WHERE scheduledAtMillis >= ? AND scheduledAtMillis < ? ORDER BY scheduledAtMillis"
    // The second argument is false, so each re-run of the query is not wrapped in a transaction.
    // The array names the tables whose changes trigger a new emission.
    return createFlow(__db, false, arrayOf("dose_log")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, toMillis)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedId: Int = getColumnIndexOrThrow(_stmt, "medId")
        val _columnIndexOfDoseTimeId: Int = getColumnIndexOrThrow(_stmt, "doseTimeId")
        val _columnIndexOfScheduledAtMillis: Int = getColumnIndexOrThrow(_stmt, "scheduledAtMillis")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfActionedAtMillis: Int = getColumnIndexOrThrow(_stmt, "actionedAtMillis")
        val _columnIndexOfNagCount: Int = getColumnIndexOrThrow(_stmt, "nagCount")
        val _result: MutableList<DoseLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedId: Long
          _tmpMedId = _stmt.getLong(_columnIndexOfMedId)
          val _tmpDoseTimeId: Long?
          if (_stmt.isNull(_columnIndexOfDoseTimeId)) {
            _tmpDoseTimeId = null
          } else {
            _tmpDoseTimeId = _stmt.getLong(_columnIndexOfDoseTimeId)
          }
          val _tmpScheduledAtMillis: Long
          _tmpScheduledAtMillis = _stmt.getLong(_columnIndexOfScheduledAtMillis)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpStatus: DoseStatus
          _tmpStatus = __DoseStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpActionedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfActionedAtMillis)) {
            _tmpActionedAtMillis = null
          } else {
            _tmpActionedAtMillis = _stmt.getLong(_columnIndexOfActionedAtMillis)
          }
          val _tmpNagCount: Int
          _tmpNagCount = _stmt.getLong(_columnIndexOfNagCount).toInt()
          _item = DoseLog(_tmpId, _tmpMedId, _tmpDoseTimeId, _tmpScheduledAtMillis, _tmpAmount,
              _tmpStatus, _tmpActionedAtMillis, _tmpNagCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot version of observeRange with the same half-open range and ordering. It suits
   * callers that need a single snapshot rather than updates.
   */
  public override suspend fun getRange(fromMillis: Long, toMillis: Long): List<DoseLog> {
    val _sql: String = "SELECT * FROM dose_log WHERE scheduledAtMillis >= ? AND scheduledAtMillis < ? ORDER BY scheduledAtMillis"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, toMillis)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedId: Int = getColumnIndexOrThrow(_stmt, "medId")
        val _columnIndexOfDoseTimeId: Int = getColumnIndexOrThrow(_stmt, "doseTimeId")
        val _columnIndexOfScheduledAtMillis: Int = getColumnIndexOrThrow(_stmt, "scheduledAtMillis")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfActionedAtMillis: Int = getColumnIndexOrThrow(_stmt, "actionedAtMillis")
        val _columnIndexOfNagCount: Int = getColumnIndexOrThrow(_stmt, "nagCount")
        val _result: MutableList<DoseLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedId: Long
          _tmpMedId = _stmt.getLong(_columnIndexOfMedId)
          val _tmpDoseTimeId: Long?
          if (_stmt.isNull(_columnIndexOfDoseTimeId)) {
            _tmpDoseTimeId = null
          } else {
            _tmpDoseTimeId = _stmt.getLong(_columnIndexOfDoseTimeId)
          }
          val _tmpScheduledAtMillis: Long
          _tmpScheduledAtMillis = _stmt.getLong(_columnIndexOfScheduledAtMillis)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpStatus: DoseStatus
          _tmpStatus = __DoseStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpActionedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfActionedAtMillis)) {
            _tmpActionedAtMillis = null
          } else {
            _tmpActionedAtMillis = _stmt.getLong(_columnIndexOfActionedAtMillis)
          }
          val _tmpNagCount: Int
          _tmpNagCount = _stmt.getLong(_columnIndexOfNagCount).toInt()
          _item = DoseLog(_tmpId, _tmpMedId, _tmpDoseTimeId, _tmpScheduledAtMillis, _tmpAmount,
              _tmpStatus, _tmpActionedAtMillis, _tmpNagCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds up the amount of TAKEN rows for one medicine scheduled at or after fromMillis, with no
   * upper bound. For example, taken rows of 1.0 and 0.5 give 1.5. Rows with any other status add
   * nothing.
   */
  public override suspend fun takenAmountSince(medId: Long, fromMillis: Long): Double {
    val _sql: String = """
        |SELECT COALESCE(SUM(amount), 0) FROM dose_log
        |           WHERE medId = ? AND status = 'TAKEN' AND scheduledAtMillis >= ?
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, medId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, fromMillis)
        val _result: Double
        // An aggregate without GROUP BY yields one row, so the else branch is only a fallback that
        // also answers 0.0.
        if (_stmt.step()) {
          val _tmp: Double
          // The result has a single unnamed column, so it is read by position 0 instead of being
          // looked up by name.
          _tmp = _stmt.getDouble(0)
          _result = _tmp
        } else {
          _result = 0.0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the status and the action time together in one transaction, so they cannot get out of
   * step. Passing null stores SQL NULL and clears any earlier time. An id that matches no row
   * changes nothing and raises no error.
   */
  public override suspend fun setStatus(
    id: Long,
    status: DoseStatus,
    actionedAtMillis: Long?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE dose_log SET status = ?, actionedAtMillis = ? WHERE id = ?"
    // use closes the prepared statement once the update has stepped, including when binding
    // throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __DoseStatus_enumToString(status))
      _argIndex = 2
      if (actionedAtMillis == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, actionedAtMillis)
      }
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      // A single step runs the UPDATE. Its result is not checked, so the caller is not told how
      // many rows changed.
      _stmt.step()
    }
  }

  /**
   * Overwrites the count rather than adding to it, so the caller must pass the new total. For
   * example, passing 2 after 1 stores 2, not 3.
   */
  public override suspend fun setNagCount(id: Long, nagCount: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE dose_log SET nagCount = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, nagCount.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * The when is exhaustive over the enum, so adding a constant breaks compilation here until it is
   * mapped. The SQL literals in the queries above are not checked this way.
   */
  private fun __DoseStatus_enumToString(_value: DoseStatus): String = when (_value) {
    DoseStatus.PENDING -> "PENDING"
    DoseStatus.TAKEN -> "TAKEN"
    DoseStatus.SKIPPED -> "SKIPPED"
    DoseStatus.SNOOZED -> "SNOOZED"
  }

  /**
   * Matching is exact and case-sensitive. A value such as "taken" or an empty string falls to the
   * else branch and throws.
   */
  private fun __DoseStatus_stringToEnum(_value: String): DoseStatus = when (_value) {
    "PENDING" -> DoseStatus.PENDING
    "TAKEN" -> DoseStatus.TAKEN
    "SKIPPED" -> DoseStatus.SKIPPED
    "SNOOZED" -> DoseStatus.SNOOZED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Returns an empty list because status conversion is done by the private functions in this
   * class, so no converter classes are listed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

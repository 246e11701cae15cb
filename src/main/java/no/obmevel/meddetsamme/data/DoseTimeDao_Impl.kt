/*
 * Implements DoseTimeDao over a Room database, mapping each DoseTime to a row of the dose_time
 * table with thirteen columns. Two statement adapters are built once in init and bind the entity's
 * fields in the same column order for insert and update. Each query method prepares its SQL on a
 * connection that performSuspending or createFlow provides, binds its argument, turns rows into
 * DoseTime objects and closes the statement in a finally block. Reads ask for a read-only
 * connection without a transaction, and writes ask for a writable one inside a transaction. The
 * three nullable day columns (anchorEpochDay, startEpochDay and endEpochDay) are written as SQL
 * NULL and read back as Kotlin null.
 */
package no.obmevel.meddetsamme.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The suppressions cover casts and underscore-prefixed local names used throughout the class.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class DoseTimeDao_Impl(
  __db: RoomDatabase,
) : DoseTimeDao {
  /**
   * Every method gets its connections from this database, and observeForMed also registers with it
   * for change notifications on dose_time.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insert, so the INSERT text and binding logic are defined in
   * one place.
   */
  private val __insertAdapterOfDoseTime: EntityInsertAdapter<DoseTime>

  /**
   * Built once in init and reused by update, so it binds the WHERE key as well as the SET values.
   */
  private val __updateAdapterOfDoseTime: EntityDeleteOrUpdateAdapter<DoseTime>
  init {
    this.__db = __db
    // nullif(?, 0) binds NULL when the entity's id is 0 and binds any other id as given. OR ABORT
    // makes a constraint violation fail the statement, and Room raises that as an exception.
    this.__insertAdapterOfDoseTime = object : EntityInsertAdapter<DoseTime>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `dose_time` (`id`,`medId`,`minuteOfDay`,`amount`,`daysOfWeekMask`,`intervalDays`,`anchorEpochDay`,`cycleActiveDays`,`cycleLengthDays`,`startEpochDay`,`endEpochDay`,`seasonStartMmdd`,`seasonEndMmdd`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 13 must follow the column list in createQuery exactly, because a swapped
      // index silently stores a value in the wrong column. Int fields are widened with toLong
      // because statements bind integers as 64-bit values, and amount is bound as a double.
      protected override fun bind(statement: SQLiteStatement, entity: DoseTime) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.medId)
        statement.bindLong(3, entity.minuteOfDay.toLong())
        statement.bindDouble(4, entity.amount)
        statement.bindLong(5, entity.daysOfWeekMask.toLong())
        statement.bindLong(6, entity.intervalDays.toLong())
        // Reading the property into a local lets the null check smart-cast it. A null value binds
        // SQL NULL, so an absent anchor is stored as NULL rather than as any number.
        val _tmpAnchorEpochDay: Long? = entity.anchorEpochDay
        if (_tmpAnchorEpochDay == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpAnchorEpochDay)
        }
        statement.bindLong(8, entity.cycleActiveDays.toLong())
        statement.bindLong(9, entity.cycleLengthDays.toLong())
        val _tmpStartEpochDay: Long? = entity.startEpochDay
        if (_tmpStartEpochDay == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpStartEpochDay)
        }
        val _tmpEndEpochDay: Long? = entity.endEpochDay
        if (_tmpEndEpochDay == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpEndEpochDay)
        }
        statement.bindLong(12, entity.seasonStartMmdd.toLong())
        statement.bindLong(13, entity.seasonEndMmdd.toLong())
      }
    }
    // The SET list writes all thirteen columns, id included, and WHERE picks the row with the same
    // id. Writing id back to itself therefore leaves the key unchanged. An entity whose id matches
    // no row changes nothing and raises no error.
    this.__updateAdapterOfDoseTime = object : EntityDeleteOrUpdateAdapter<DoseTime>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `dose_time` SET `id` = ?,`medId` = ?,`minuteOfDay` = ?,`amount` = ?,`daysOfWeekMask` = ?,`intervalDays` = ?,`anchorEpochDay` = ?,`cycleActiveDays` = ?,`cycleLengthDays` = ?,`startEpochDay` = ?,`endEpochDay` = ?,`seasonStartMmdd` = ?,`seasonEndMmdd` = ? WHERE `id` = ?"

      // The binding order mirrors the insert adapter for positions 1 to 13, so any column added to
      // one adapter must be added to the other in the same slot.
      protected override fun bind(statement: SQLiteStatement, entity: DoseTime) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.medId)
        statement.bindLong(3, entity.minuteOfDay.toLong())
        statement.bindDouble(4, entity.amount)
        statement.bindLong(5, entity.daysOfWeekMask.toLong())
        statement.bindLong(6, entity.intervalDays.toLong())
        val _tmpAnchorEpochDay: Long? = entity.anchorEpochDay
        if (_tmpAnchorEpochDay == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpAnchorEpochDay)
        }
        statement.bindLong(8, entity.cycleActiveDays.toLong())
        statement.bindLong(9, entity.cycleLengthDays.toLong())
        val _tmpStartEpochDay: Long? = entity.startEpochDay
        if (_tmpStartEpochDay == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpStartEpochDay)
        }
        val _tmpEndEpochDay: Long? = entity.endEpochDay
        if (_tmpEndEpochDay == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpEndEpochDay)
        }
        statement.bindLong(12, entity.seasonStartMmdd.toLong())
        statement.bindLong(13, entity.seasonEndMmdd.toLong())
        // The fourteenth parameter feeds the WHERE clause. For example, an entity with id 7 binds
        // 7 at position 1 and again here, so only row 7 is rewritten.
        statement.bindLong(14, entity.id)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction. insertAndReturnId returns the row id of
   * the inserted row, so inserting an entity with id 0 gives back the key SQLite chose. A
   * constraint failure propagates as an exception and no id is returned.
   */
  public override suspend fun insert(doseTime: DoseTime): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfDoseTime.insertAndReturnId(_connection, doseTime)
  }

  /**
   * handle applies the UPDATE in a write transaction. Its count of changed rows is not passed on,
   * so a caller cannot tell a missed id from a successful update.
   */
  public override suspend fun update(doseTime: DoseTime): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfDoseTime.handle(_connection, doseTime)
  }

  /**
   * Returns the medication's doses sorted by minuteOfDay ascending. For example, rows stored at
   * 1200 and 480 come back as 480 and then 1200. An unknown medId yields an empty list rather than
   * null.
   */
  public override suspend fun getForMed(medId: Long): List<DoseTime> {
    val _sql: String = "SELECT * FROM dose_time WHERE medId = ? ORDER BY minuteOfDay"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameter indexes start at 1, and the single placeholder takes medId.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, medId)
        // Each column index is resolved by name once, before the loop, and reused for every row.
        // getColumnIndexOrThrow throws if a column name is absent from the result, so renaming a
        // column breaks every read here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedId: Int = getColumnIndexOrThrow(_stmt, "medId")
        val _columnIndexOfMinuteOfDay: Int = getColumnIndexOrThrow(_stmt, "minuteOfDay")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDaysOfWeekMask: Int = getColumnIndexOrThrow(_stmt, "daysOfWeekMask")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfAnchorEpochDay: Int = getColumnIndexOrThrow(_stmt, "anchorEpochDay")
        val _columnIndexOfCycleActiveDays: Int = getColumnIndexOrThrow(_stmt, "cycleActiveDays")
        val _columnIndexOfCycleLengthDays: Int = getColumnIndexOrThrow(_stmt, "cycleLengthDays")
        val _columnIndexOfStartEpochDay: Int = getColumnIndexOrThrow(_stmt, "startEpochDay")
        val _columnIndexOfEndEpochDay: Int = getColumnIndexOrThrow(_stmt, "endEpochDay")
        val _columnIndexOfSeasonStartMmdd: Int = getColumnIndexOrThrow(_stmt, "seasonStartMmdd")
        val _columnIndexOfSeasonEndMmdd: Int = getColumnIndexOrThrow(_stmt, "seasonEndMmdd")
        val _result: MutableList<DoseTime> = mutableListOf()
        // step advances to the next row and returns false after the last one, which ends the loop.
        // With no matching rows the loop never runs and the list stays empty.
        while (_stmt.step()) {
          val _item: DoseTime
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedId: Long
          _tmpMedId = _stmt.getLong(_columnIndexOfMedId)
          val _tmpMinuteOfDay: Int
          // Integer columns are read as Long and narrowed with toInt, which keeps only the low 32
          // bits of the stored value.
          _tmpMinuteOfDay = _stmt.getLong(_columnIndexOfMinuteOfDay).toInt()
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDaysOfWeekMask: Int
          _tmpDaysOfWeekMask = _stmt.getLong(_columnIndexOfDaysOfWeekMask).toInt()
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpAnchorEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfAnchorEpochDay)) {
            _tmpAnchorEpochDay = null
          } else {
            _tmpAnchorEpochDay = _stmt.getLong(_columnIndexOfAnchorEpochDay)
          }
          val _tmpCycleActiveDays: Int
          _tmpCycleActiveDays = _stmt.getLong(_columnIndexOfCycleActiveDays).toInt()
          val _tmpCycleLengthDays: Int
          _tmpCycleLengthDays = _stmt.getLong(_columnIndexOfCycleLengthDays).toInt()
          val _tmpStartEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfStartEpochDay)) {
            _tmpStartEpochDay = null
          } else {
            _tmpStartEpochDay = _stmt.getLong(_columnIndexOfStartEpochDay)
          }
          val _tmpEndEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfEndEpochDay)) {
            _tmpEndEpochDay = null
          } else {
            _tmpEndEpochDay = _stmt.getLong(_columnIndexOfEndEpochDay)
          }
          val _tmpSeasonStartMmdd: Int
          _tmpSeasonStartMmdd = _stmt.getLong(_columnIndexOfSeasonStartMmdd).toInt()
          val _tmpSeasonEndMmdd: Int
          _tmpSeasonEndMmdd = _stmt.getLong(_columnIndexOfSeasonEndMmdd).toInt()
          // Arguments are passed by position, so this order must match DoseTime's constructor
          // parameters.
          _item =
              DoseTime(_tmpId,_tmpMedId,_tmpMinuteOfDay,_tmpAmount,_tmpDaysOfWeekMask,_tmpIntervalDays,_tmpAnchorEpochDay,_tmpCycleActiveDays,_tmpCycleLengthDays,_tmpStartEpochDay,_tmpEndEpochDay,_tmpSeasonStartMmdd,_tmpSeasonEndMmdd)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement whether the loop finishes normally or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that runs the same ordered query as getForMed and runs it again each time Room
   * reports that dose_time changed, emitting the fresh list. The false argument runs each query
   * outside a transaction. Because only dose_time is watched, changes to other tables do not
   * trigger an emission.
   */
  public override fun observeForMed(medId: Long): Flow<List<DoseTime>> {
    val _sql: String = "SELECT * FROM dose_time WHERE medId = ? ORDER BY minuteOfDay"
    return createFlow(__db, false, arrayOf("dose_time")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, medId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedId: Int = getColumnIndexOrThrow(_stmt, "medId")
        val _columnIndexOfMinuteOfDay: Int = getColumnIndexOrThrow(_stmt, "minuteOfDay")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDaysOfWeekMask: Int = getColumnIndexOrThrow(_stmt, "daysOfWeekMask")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfAnchorEpochDay: Int = getColumnIndexOrThrow(_stmt, "anchorEpochDay")
        val _columnIndexOfCycleActiveDays: Int = getColumnIndexOrThrow(_stmt, "cycleActiveDays")
        val _columnIndexOfCycleLengthDays: Int = getColumnIndexOrThrow(_stmt, "cycleLengthDays")
        val _columnIndexOfStartEpochDay: Int = getColumnIndexOrThrow(_stmt, "startEpochDay")
        val _columnIndexOfEndEpochDay: Int = getColumnIndexOrThrow(_stmt, "endEpochDay")
        val _columnIndexOfSeasonStartMmdd: Int = getColumnIndexOrThrow(_stmt, "seasonStartMmdd")
        val _columnIndexOfSeasonEndMmdd: Int = getColumnIndexOrThrow(_stmt, "seasonEndMmdd")
        val _result: MutableList<DoseTime> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseTime
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedId: Long
          _tmpMedId = _stmt.getLong(_columnIndexOfMedId)
          val _tmpMinuteOfDay: Int
          _tmpMinuteOfDay = _stmt.getLong(_columnIndexOfMinuteOfDay).toInt()
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDaysOfWeekMask: Int
          _tmpDaysOfWeekMask = _stmt.getLong(_columnIndexOfDaysOfWeekMask).toInt()
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpAnchorEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfAnchorEpochDay)) {
            _tmpAnchorEpochDay = null
          } else {
            _tmpAnchorEpochDay = _stmt.getLong(_columnIndexOfAnchorEpochDay)
          }
          val _tmpCycleActiveDays: Int
          _tmpCycleActiveDays = _stmt.getLong(_columnIndexOfCycleActiveDays).toInt()
          val _tmpCycleLengthDays: Int
          _tmpCycleLengthDays = _stmt.getLong(_columnIndexOfCycleLengthDays).toInt()
          val _tmpStartEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfStartEpochDay)) {
            _tmpStartEpochDay = null
          } else {
            _tmpStartEpochDay = _stmt.getLong(_columnIndexOfStartEpochDay)
          }
          val _tmpEndEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfEndEpochDay)) {
            _tmpEndEpochDay = null
          } else {
            _tmpEndEpochDay = _stmt.getLong(_columnIndexOfEndEpochDay)
          }
          val _tmpSeasonStartMmdd: Int
          _tmpSeasonStartMmdd = _stmt.getLong(_columnIndexOfSeasonStartMmdd).toInt()
          val _tmpSeasonEndMmdd: Int
          _tmpSeasonEndMmdd = _stmt.getLong(_columnIndexOfSeasonEndMmdd).toInt()
          _item =
              DoseTime(_tmpId,_tmpMedId,_tmpMinuteOfDay,_tmpAmount,_tmpDaysOfWeekMask,_tmpIntervalDays,_tmpAnchorEpochDay,_tmpCycleActiveDays,_tmpCycleLengthDays,_tmpStartEpochDay,_tmpEndEpochDay,_tmpSeasonStartMmdd,_tmpSeasonEndMmdd)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The inner join keeps only dose rows whose medId matches a medication with active = 1. Doses of
   * inactive medications and doses with no matching medication row are left out. With no ORDER BY,
   * the order of rows is whatever SQLite returns.
   */
  public override suspend fun getAllForActiveMeds(): List<DoseTime> {
    // trimMargin strips everything up to and including each leading '|', leaving one SQL string.
    val _sql: String = """
        |SELECT dose_time.* FROM dose_time
        |           JOIN medication ON medication.id = dose_time.medId
        |           WHERE medication.active = 1
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // There is no parameter to bind. Columns are still looked up by name, which works because
        // the query selects only dose_time.* and so avoids clashing column names from medication.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedId: Int = getColumnIndexOrThrow(_stmt, "medId")
        val _columnIndexOfMinuteOfDay: Int = getColumnIndexOrThrow(_stmt, "minuteOfDay")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDaysOfWeekMask: Int = getColumnIndexOrThrow(_stmt, "daysOfWeekMask")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfAnchorEpochDay: Int = getColumnIndexOrThrow(_stmt, "anchorEpochDay")
        val _columnIndexOfCycleActiveDays: Int = getColumnIndexOrThrow(_stmt, "cycleActiveDays")
        val _columnIndexOfCycleLengthDays: Int = getColumnIndexOrThrow(_stmt, "cycleLengthDays")
        val _columnIndexOfStartEpochDay: Int = getColumnIndexOrThrow(_stmt, "startEpochDay")
        val _columnIndexOfEndEpochDay: Int = getColumnIndexOrThrow(_stmt, "endEpochDay")
        val _columnIndexOfSeasonStartMmdd: Int = getColumnIndexOrThrow(_stmt, "seasonStartMmdd")
        val _columnIndexOfSeasonEndMmdd: Int = getColumnIndexOrThrow(_stmt, "seasonEndMmdd")
        val _result: MutableList<DoseTime> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseTime
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedId: Long
          _tmpMedId = _stmt.getLong(_columnIndexOfMedId)
          val _tmpMinuteOfDay: Int
          _tmpMinuteOfDay = _stmt.getLong(_columnIndexOfMinuteOfDay).toInt()
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDaysOfWeekMask: Int
          _tmpDaysOfWeekMask = _stmt.getLong(_columnIndexOfDaysOfWeekMask).toInt()
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpAnchorEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfAnchorEpochDay)) {
            _tmpAnchorEpochDay = null
          } else {
            _tmpAnchorEpochDay = _stmt.getLong(_columnIndexOfAnchorEpochDay)
          }
          val _tmpCycleActiveDays: Int
          _tmpCycleActiveDays = _stmt.getLong(_columnIndexOfCycleActiveDays).toInt()
          val _tmpCycleLengthDays: Int
          _tmpCycleLengthDays = _stmt.getLong(_columnIndexOfCycleLengthDays).toInt()
          val _tmpStartEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfStartEpochDay)) {
            _tmpStartEpochDay = null
          } else {
            _tmpStartEpochDay = _stmt.getLong(_columnIndexOfStartEpochDay)
          }
          val _tmpEndEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfEndEpochDay)) {
            _tmpEndEpochDay = null
          } else {
            _tmpEndEpochDay = _stmt.getLong(_columnIndexOfEndEpochDay)
          }
          val _tmpSeasonStartMmdd: Int
          _tmpSeasonStartMmdd = _stmt.getLong(_columnIndexOfSeasonStartMmdd).toInt()
          val _tmpSeasonEndMmdd: Int
          _tmpSeasonEndMmdd = _stmt.getLong(_columnIndexOfSeasonEndMmdd).toInt()
          _item =
              DoseTime(_tmpId,_tmpMedId,_tmpMinuteOfDay,_tmpAmount,_tmpDaysOfWeekMask,_tmpIntervalDays,_tmpAnchorEpochDay,_tmpCycleActiveDays,_tmpCycleLengthDays,_tmpStartEpochDay,_tmpEndEpochDay,_tmpSeasonStartMmdd,_tmpSeasonEndMmdd)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the dose with this id, or null when no row matches.
   */
  public override suspend fun getById(id: Long): DoseTime? {
    val _sql: String = "SELECT * FROM dose_time WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedId: Int = getColumnIndexOrThrow(_stmt, "medId")
        val _columnIndexOfMinuteOfDay: Int = getColumnIndexOrThrow(_stmt, "minuteOfDay")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDaysOfWeekMask: Int = getColumnIndexOrThrow(_stmt, "daysOfWeekMask")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfAnchorEpochDay: Int = getColumnIndexOrThrow(_stmt, "anchorEpochDay")
        val _columnIndexOfCycleActiveDays: Int = getColumnIndexOrThrow(_stmt, "cycleActiveDays")
        val _columnIndexOfCycleLengthDays: Int = getColumnIndexOrThrow(_stmt, "cycleLengthDays")
        val _columnIndexOfStartEpochDay: Int = getColumnIndexOrThrow(_stmt, "startEpochDay")
        val _columnIndexOfEndEpochDay: Int = getColumnIndexOrThrow(_stmt, "endEpochDay")
        val _columnIndexOfSeasonStartMmdd: Int = getColumnIndexOrThrow(_stmt, "seasonStartMmdd")
        val _columnIndexOfSeasonEndMmdd: Int = getColumnIndexOrThrow(_stmt, "seasonEndMmdd")
        val _result: DoseTime?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMedId: Long
          _tmpMedId = _stmt.getLong(_columnIndexOfMedId)
          val _tmpMinuteOfDay: Int
          _tmpMinuteOfDay = _stmt.getLong(_columnIndexOfMinuteOfDay).toInt()
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDaysOfWeekMask: Int
          _tmpDaysOfWeekMask = _stmt.getLong(_columnIndexOfDaysOfWeekMask).toInt()
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpAnchorEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfAnchorEpochDay)) {
            _tmpAnchorEpochDay = null
          } else {
            _tmpAnchorEpochDay = _stmt.getLong(_columnIndexOfAnchorEpochDay)
          }
          val _tmpCycleActiveDays: Int
          _tmpCycleActiveDays = _stmt.getLong(_columnIndexOfCycleActiveDays).toInt()
          val _tmpCycleLengthDays: Int
          _tmpCycleLengthDays = _stmt.getLong(_columnIndexOfCycleLengthDays).toInt()
          val _tmpStartEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfStartEpochDay)) {
            _tmpStartEpochDay = null
          } else {
            _tmpStartEpochDay = _stmt.getLong(_columnIndexOfStartEpochDay)
          }
          val _tmpEndEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfEndEpochDay)) {
            _tmpEndEpochDay = null
          } else {
            _tmpEndEpochDay = _stmt.getLong(_columnIndexOfEndEpochDay)
          }
          val _tmpSeasonStartMmdd: Int
          _tmpSeasonStartMmdd = _stmt.getLong(_columnIndexOfSeasonStartMmdd).toInt()
          val _tmpSeasonEndMmdd: Int
          _tmpSeasonEndMmdd = _stmt.getLong(_columnIndexOfSeasonEndMmdd).toInt()
          _result =
              DoseTime(_tmpId,_tmpMedId,_tmpMinuteOfDay,_tmpAmount,_tmpDaysOfWeekMask,_tmpIntervalDays,_tmpAnchorEpochDay,_tmpCycleActiveDays,_tmpCycleLengthDays,_tmpStartEpochDay,_tmpEndEpochDay,_tmpSeasonStartMmdd,_tmpSeasonEndMmdd)
        } else {
          // An empty result maps to null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the DELETE on a writable connection inside a transaction. A single step executes it.
   * Deleting an id that does not exist affects no row and returns normally.
   */
  public override suspend fun delete(id: Long): Unit {
    val _sql: String = "DELETE FROM dose_time WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that this DAO needs no type converters, since every DoseTime field binds directly as
   * an integer, double or null.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

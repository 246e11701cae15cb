package no.obmevel.meddetsamme.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Whole-table reads and writes for backup export and restore. The inserts replace rows with the
 * same id; replaceAll runs its clears and inserts in one transaction.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class BackupDao_Impl(
  __db: RoomDatabase,
) : BackupDao {
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfInventoryItem = object : EntityInsertAdapter<InventoryItem>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `inventory_item` (`id`,`name`,`strength`,`unit`,`form`,`atcCode`,`packageSize`,`stockUnits`,`lowStockLeadDays`,`rxExpiryEpochDay`,`refillsRemaining`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: InventoryItem) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.strength)
      statement.bindText(4, entity.unit)
      statement.bindText(5, entity.form.name)
      __bindNullable(statement, 6, entity.atcCode)
      __bindNullable(statement, 7, entity.packageSize)
      statement.bindDouble(8, entity.stockUnits)
      statement.bindLong(9, entity.lowStockLeadDays.toLong())
      __bindNullable(statement, 10, entity.rxExpiryEpochDay)
      __bindNullable(statement, 11, entity.refillsRemaining?.toLong())
    }
  }

  private val __insertAdapterOfMedication = object : EntityInsertAdapter<Medication>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `medication` (`id`,`itemId`,`withFood`,`notes`,`active`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Medication) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.itemId)
      statement.bindLong(3, if (entity.withFood) 1L else 0L)
      statement.bindText(4, entity.notes)
      statement.bindLong(5, if (entity.active) 1L else 0L)
    }
  }

  private val __insertAdapterOfDoseTime = object : EntityInsertAdapter<DoseTime>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `dose_time` (`id`,`medId`,`minuteOfDay`,`amount`,`daysOfWeekMask`,`intervalDays`,`anchorEpochDay`,`cycleActiveDays`,`cycleLengthDays`,`startEpochDay`,`endEpochDay`,`seasonStartMmdd`,`seasonEndMmdd`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: DoseTime) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.medId)
      statement.bindLong(3, entity.minuteOfDay.toLong())
      statement.bindDouble(4, entity.amount)
      statement.bindLong(5, entity.daysOfWeekMask.toLong())
      statement.bindLong(6, entity.intervalDays.toLong())
      __bindNullable(statement, 7, entity.anchorEpochDay)
      statement.bindLong(8, entity.cycleActiveDays.toLong())
      statement.bindLong(9, entity.cycleLengthDays.toLong())
      __bindNullable(statement, 10, entity.startEpochDay)
      __bindNullable(statement, 11, entity.endEpochDay)
      statement.bindLong(12, entity.seasonStartMmdd.toLong())
      statement.bindLong(13, entity.seasonEndMmdd.toLong())
    }
  }

  private val __insertAdapterOfDoseLog = object : EntityInsertAdapter<DoseLog>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `dose_log` (`id`,`medId`,`doseTimeId`,`scheduledAtMillis`,`amount`,`status`,`actionedAtMillis`,`nagCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: DoseLog) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.medId)
      __bindNullable(statement, 3, entity.doseTimeId)
      statement.bindLong(4, entity.scheduledAtMillis)
      statement.bindDouble(5, entity.amount)
      statement.bindText(6, entity.status.name)
      __bindNullable(statement, 7, entity.actionedAtMillis)
      statement.bindLong(8, entity.nagCount.toLong())
    }
  }

  public override suspend fun allInventoryItems(): List<InventoryItem> =
      __queryAll("SELECT * FROM inventory_item") { _stmt, _c ->
    InventoryItem(_stmt.getLong(_c("id")), _stmt.getText(_c("name")), _stmt.getText(_c("strength")),
        _stmt.getText(_c("unit")), MedForm.valueOf(_stmt.getText(_c("form"))),
        __textOrNull(_stmt, _c("atcCode")), __doubleOrNull(_stmt, _c("packageSize")),
        _stmt.getDouble(_c("stockUnits")), _stmt.getLong(_c("lowStockLeadDays")).toInt(),
        __longOrNull(_stmt, _c("rxExpiryEpochDay")), __longOrNull(_stmt, _c("refillsRemaining"))?.toInt())
  }

  public override suspend fun allMedications(): List<Medication> =
      __queryAll("SELECT * FROM medication") { _stmt, _c ->
    Medication(_stmt.getLong(_c("id")), _stmt.getLong(_c("itemId")), _stmt.getLong(_c("withFood")) != 0L,
        _stmt.getText(_c("notes")), _stmt.getLong(_c("active")) != 0L)
  }

  public override suspend fun allDoseTimes(): List<DoseTime> =
      __queryAll("SELECT * FROM dose_time") { _stmt, _c ->
    DoseTime(_stmt.getLong(_c("id")), _stmt.getLong(_c("medId")), _stmt.getLong(_c("minuteOfDay")).toInt(),
        _stmt.getDouble(_c("amount")), _stmt.getLong(_c("daysOfWeekMask")).toInt(),
        _stmt.getLong(_c("intervalDays")).toInt(), __longOrNull(_stmt, _c("anchorEpochDay")),
        _stmt.getLong(_c("cycleActiveDays")).toInt(), _stmt.getLong(_c("cycleLengthDays")).toInt(),
        __longOrNull(_stmt, _c("startEpochDay")), __longOrNull(_stmt, _c("endEpochDay")),
        _stmt.getLong(_c("seasonStartMmdd")).toInt(), _stmt.getLong(_c("seasonEndMmdd")).toInt())
  }

  public override suspend fun allDoseLogs(): List<DoseLog> =
      __queryAll("SELECT * FROM dose_log") { _stmt, _c ->
    DoseLog(_stmt.getLong(_c("id")), _stmt.getLong(_c("medId")), __longOrNull(_stmt, _c("doseTimeId")),
        _stmt.getLong(_c("scheduledAtMillis")), _stmt.getDouble(_c("amount")),
        DoseStatus.valueOf(_stmt.getText(_c("status"))), __longOrNull(_stmt, _c("actionedAtMillis")),
        _stmt.getLong(_c("nagCount")).toInt())
  }

  public override suspend fun insertInventoryItems(items: List<InventoryItem>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInventoryItem.insert(_connection, items)
  }

  public override suspend fun insertMedications(meds: List<Medication>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMedication.insert(_connection, meds)
  }

  public override suspend fun insertDoseTimes(doseTimes: List<DoseTime>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDoseTime.insert(_connection, doseTimes)
  }

  public override suspend fun insertDoseLogs(logs: List<DoseLog>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDoseLog.insert(_connection, logs)
  }

  public override suspend fun clearMedications(): Unit = performSuspending(__db, false, true) {
      _connection ->
    _connection.prepare("DELETE FROM medication").use { it.step() }
  }

  public override suspend fun clearInventoryItems(): Unit = performSuspending(__db, false, true) {
      _connection ->
    _connection.prepare("DELETE FROM inventory_item").use { it.step() }
  }

  public override suspend fun replaceAll(
    items: List<InventoryItem>,
    meds: List<Medication>,
    doseTimes: List<DoseTime>,
    logs: List<DoseLog>,
  ): Unit = performInTransactionSuspending(__db) {
    super<BackupDao>.replaceAll(items, meds, doseTimes, logs)
  }

  private suspend fun <T> __queryAll(_sql: String, _row: (SQLiteStatement, (String) -> Int) -> T):
      List<T> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columns: MutableMap<String, Int> = mutableMapOf()
      val _c: (String) -> Int = { _name -> _columns.getOrPut(_name) { getColumnIndexOrThrow(_stmt, _name) } }
      val _result: MutableList<T> = mutableListOf()
      while (_stmt.step()) _result.add(_row(_stmt, _c))
      _result
    } finally {
      _stmt.close()
    }
  }

  private fun __bindNullable(_stmt: SQLiteStatement, _index: Int, _value: Any?) {
    when (_value) {
      null -> _stmt.bindNull(_index)
      is Long -> _stmt.bindLong(_index, _value)
      is Double -> _stmt.bindDouble(_index, _value)
      else -> _stmt.bindText(_index, _value.toString())
    }
  }

  private fun __textOrNull(_stmt: SQLiteStatement, _i: Int): String? = if (_stmt.isNull(_i)) null else _stmt.getText(_i)

  private fun __longOrNull(_stmt: SQLiteStatement, _i: Int): Long? = if (_stmt.isNull(_i)) null else _stmt.getLong(_i)

  private fun __doubleOrNull(_stmt: SQLiteStatement, _i: Int): Double? = if (_stmt.isNull(_i)) null else _stmt.getDouble(_i)

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Defines the on-disk schema for the medication data and hands out the DAOs that read and write
 * it. createOpenDelegate returns an object that Room drives: createAllTables builds the four
 * tables and their indices on a new database, onValidateSchema compares an existing database
 * against the expected columns, keys and indices, and onOpen turns on foreign-key enforcement and
 * starts change tracking for each connection. The table list is repeated in several places
 * (create, drop, validate, invalidation tracking, clearing), so a table change has to be made in
 * every one. Each DAO is created on first request and then reused.
 */
package no.obmevel.meddetsamme.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/** The Java-style call form of androidx.sqlite's execSQL extension, as this file calls it. */
private object SQLite {
  /**
   * Forwards the SQL unchanged and adds no handling of its own, so any failure reaches the
   * delegate method that called it.
   */
  fun execSQL(connection: SQLiteConnection, sql: String) = connection.execSQL(sql)
}

/**
 * Concrete MedDatabase: supplies the open delegate, the invalidation tracker, the clearing and
 * converter hooks, and the DAO accessors.
 */
public class MedDatabase_Impl : MedDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so the DAO is built at most once per database instance,
   * even when the first calls race. Each DAO receives this database. The same applies to the four
   * holders below.
   */
  private val _inventoryDao: Lazy<InventoryDao> = lazy {
    InventoryDao_Impl(this)
  }

  private val _medicationDao: Lazy<MedicationDao> = lazy {
    MedicationDao_Impl(this)
  }

  private val _doseTimeDao: Lazy<DoseTimeDao> = lazy {
    DoseTimeDao_Impl(this)
  }

  private val _doseLogDao: Lazy<DoseLogDao> = lazy {
    DoseLogDao_Impl(this)
  }

  private val _backupDao: Lazy<BackupDao> = lazy {
    BackupDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 4. The first hash string is the same value that createAllTables writes into
    // room_master_table, so a database created here carries a matching identity hash.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "56932b6862c83744cc926f80ab7875e0", "6a675307af87a2fca4c9d4000192d9fc") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // inventory_item references no other table. Only atcCode, packageSize, rxExpiryEpochDay
        // and refillsRemaining may be NULL, and these nullabilities must agree with the expected
        // columns in onValidateSchema.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `inventory_item` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `strength` TEXT NOT NULL, `unit` TEXT NOT NULL, `form` TEXT NOT NULL, `atcCode` TEXT, `packageSize` REAL, `stockUnits` REAL NOT NULL, `lowStockLeadDays` INTEGER NOT NULL, `rxExpiryEpochDay` INTEGER, `refillsRemaining` INTEGER)")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `medication` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `itemId` INTEGER NOT NULL, `withFood` INTEGER NOT NULL, `notes` TEXT NOT NULL, `active` INTEGER NOT NULL, FOREIGN KEY(`itemId`) REFERENCES `inventory_item`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_medication_itemId` ON `medication` (`itemId`)")
        // Deleting a medication cascades to its dose_time rows. The four DEFAULT 0 columns take 0
        // when an insert omits them, and validation expects exactly the default "0" for each of
        // them.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `dose_time` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `medId` INTEGER NOT NULL, `minuteOfDay` INTEGER NOT NULL, `amount` REAL NOT NULL, `daysOfWeekMask` INTEGER NOT NULL, `intervalDays` INTEGER NOT NULL, `anchorEpochDay` INTEGER, `cycleActiveDays` INTEGER NOT NULL DEFAULT 0, `cycleLengthDays` INTEGER NOT NULL DEFAULT 0, `startEpochDay` INTEGER, `endEpochDay` INTEGER, `seasonStartMmdd` INTEGER NOT NULL DEFAULT 0, `seasonEndMmdd` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`medId`) REFERENCES `medication`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_dose_time_medId` ON `dose_time` (`medId`)")
        // Deleting a medication removes its log rows. Deleting a single dose_time keeps its log
        // rows but sets their doseTimeId to NULL, which is why that column is nullable.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `dose_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `medId` INTEGER NOT NULL, `doseTimeId` INTEGER, `scheduledAtMillis` INTEGER NOT NULL, `amount` REAL NOT NULL, `status` TEXT NOT NULL, `actionedAtMillis` INTEGER, `nagCount` INTEGER NOT NULL, FOREIGN KEY(`medId`) REFERENCES `medication`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`doseTimeId`) REFERENCES `dose_time`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_dose_log_medId` ON `dose_log` (`medId`)")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_dose_log_doseTimeId` ON `dose_log` (`doseTimeId`)")
        // This index is not unique, so two log rows with the same doseTimeId and scheduledAtMillis
        // are accepted. It sits alongside the single-column doseTimeId index above.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_dose_log_doseTimeId_scheduledAtMillis` ON `dose_log` (`doseTimeId`, `scheduledAtMillis`)")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_dose_log_status` ON `dose_log` (`status`)")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE overwrites the single row with this id, so running it again leaves one
        // row instead of failing on a duplicate key.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '56932b6862c83744cc926f80ab7875e0')")
      }

      // Drops only the four entity tables; their indices go with them, and room_master_table is
      // left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `inventory_item`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `medication`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `dose_time`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `dose_log`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step. This schema registers no shadow tables (see
      // createInvalidationTracker), so no full-text tables are involved.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks tables in the order inventory_item, medication, dose_time, dose_log and returns at
      // the first mismatch with a message naming the table, its entity class and the expected and
      // found layouts. For example, a database whose dose_time lacks seasonStartMmdd fails at
      // dose_time, and dose_log is never read.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Column arguments are name, SQL type, not-null flag, position in the primary key (1 for
        // id, 0 otherwise), default value and origin. Each entry must agree with the CREATE
        // statement for the same table.
        val _columnsInventoryItem: MutableMap<String, TableInfo.Column> = mutableMapOf(Pair("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)), Pair("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("strength", TableInfo.Column("strength", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("unit", TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("form", TableInfo.Column("form", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("atcCode", TableInfo.Column("atcCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("packageSize", TableInfo.Column("packageSize", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("stockUnits", TableInfo.Column("stockUnits", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("lowStockLeadDays", TableInfo.Column("lowStockLeadDays", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("rxExpiryEpochDay", TableInfo.Column("rxExpiryEpochDay", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("refillsRemaining", TableInfo.Column("refillsRemaining", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY)))
        // Empty because inventory_item declares neither foreign keys nor indices.
        val _foreignKeysInventoryItem: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInventoryItem: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoInventoryItem: TableInfo = TableInfo("inventory_item", _columnsInventoryItem, _foreignKeysInventoryItem, _indicesInventoryItem)
        val _existingInventoryItem: TableInfo = read(connection, "inventory_item")
        // Any difference in columns, foreign keys or indices ends validation here with a failure
        // result.
        if (!_infoInventoryItem.equals(_existingInventoryItem)) {
          return ValidationResult(false, """
              |inventory_item(no.obmevel.meddetsamme.data.InventoryItem).
              | Expected:
              |${_infoInventoryItem}
              | Found:
              |${_existingInventoryItem}
              """.trimMargin())
        }
        val _columnsMedication: MutableMap<String, TableInfo.Column> = mutableMapOf(Pair("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)), Pair("itemId", TableInfo.Column("itemId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("withFood", TableInfo.Column("withFood", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)))
        // Arguments are referenced table, on-delete action, on-update action, local columns and
        // referenced columns, matching the RESTRICT / NO ACTION clause in the CREATE statement.
        val _foreignKeysMedication: MutableSet<TableInfo.ForeignKey> = mutableSetOf(TableInfo.ForeignKey("inventory_item", "RESTRICT", "NO ACTION", listOf("itemId"), listOf("id")))
        val _indicesMedication: MutableSet<TableInfo.Index> = mutableSetOf(TableInfo.Index("index_medication_itemId", false, listOf("itemId"), listOf("ASC")))
        val _infoMedication: TableInfo = TableInfo("medication", _columnsMedication, _foreignKeysMedication, _indicesMedication)
        val _existingMedication: TableInfo = read(connection, "medication")
        if (!_infoMedication.equals(_existingMedication)) {
          return ValidationResult(false, """
              |medication(no.obmevel.meddetsamme.data.Medication).
              | Expected:
              |${_infoMedication}
              | Found:
              |${_existingMedication}
              """.trimMargin())
        }
        // The four schedule columns expect the default "0", so a database that has those columns
        // without DEFAULT 0 fails this check.
        val _columnsDoseTime: MutableMap<String, TableInfo.Column> = mutableMapOf(Pair("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)), Pair("medId", TableInfo.Column("medId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("minuteOfDay", TableInfo.Column("minuteOfDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("amount", TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("daysOfWeekMask", TableInfo.Column("daysOfWeekMask", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("intervalDays", TableInfo.Column("intervalDays", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("anchorEpochDay", TableInfo.Column("anchorEpochDay", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("cycleActiveDays", TableInfo.Column("cycleActiveDays", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY)), Pair("cycleLengthDays", TableInfo.Column("cycleLengthDays", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY)), Pair("startEpochDay", TableInfo.Column("startEpochDay", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("endEpochDay", TableInfo.Column("endEpochDay", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("seasonStartMmdd", TableInfo.Column("seasonStartMmdd", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY)), Pair("seasonEndMmdd", TableInfo.Column("seasonEndMmdd", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY)))
        val _foreignKeysDoseTime: MutableSet<TableInfo.ForeignKey> = mutableSetOf(TableInfo.ForeignKey("medication", "CASCADE", "NO ACTION", listOf("medId"), listOf("id")))
        val _indicesDoseTime: MutableSet<TableInfo.Index> = mutableSetOf(TableInfo.Index("index_dose_time_medId", false, listOf("medId"), listOf("ASC")))
        val _infoDoseTime: TableInfo = TableInfo("dose_time", _columnsDoseTime, _foreignKeysDoseTime, _indicesDoseTime)
        val _existingDoseTime: TableInfo = read(connection, "dose_time")
        if (!_infoDoseTime.equals(_existingDoseTime)) {
          return ValidationResult(false, """
              |dose_time(no.obmevel.meddetsamme.data.DoseTime).
              | Expected:
              |${_infoDoseTime}
              | Found:
              |${_existingDoseTime}
              """.trimMargin())
        }
        val _columnsDoseLog: MutableMap<String, TableInfo.Column> = mutableMapOf(Pair("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)), Pair("medId", TableInfo.Column("medId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("doseTimeId", TableInfo.Column("doseTimeId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("scheduledAtMillis", TableInfo.Column("scheduledAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("amount", TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("actionedAtMillis", TableInfo.Column("actionedAtMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY)), Pair("nagCount", TableInfo.Column("nagCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)))
        // Both keys must match the CREATE statement: CASCADE for medId and SET NULL for
        // doseTimeId.
        val _foreignKeysDoseLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf(TableInfo.ForeignKey("medication", "CASCADE", "NO ACTION", listOf("medId"), listOf("id")), TableInfo.ForeignKey("dose_time", "SET NULL", "NO ACTION", listOf("doseTimeId"), listOf("id")))
        // All four indices are expected to be non-unique and ascending, mirroring the four CREATE
        // INDEX statements for dose_log.
        val _indicesDoseLog: MutableSet<TableInfo.Index> = mutableSetOf(TableInfo.Index("index_dose_log_medId", false, listOf("medId"), listOf("ASC")), TableInfo.Index("index_dose_log_doseTimeId", false, listOf("doseTimeId"), listOf("ASC")), TableInfo.Index("index_dose_log_doseTimeId_scheduledAtMillis", false, listOf("doseTimeId", "scheduledAtMillis"), listOf("ASC", "ASC")), TableInfo.Index("index_dose_log_status", false, listOf("status"), listOf("ASC")))
        val _infoDoseLog: TableInfo = TableInfo("dose_log", _columnsDoseLog, _foreignKeysDoseLog, _indicesDoseLog)
        val _existingDoseLog: TableInfo = read(connection, "dose_log")
        if (!_infoDoseLog.equals(_existingDoseLog)) {
          return ValidationResult(false, """
              |dose_log(no.obmevel.meddetsamme.data.DoseLog).
              | Expected:
              |${_infoDoseLog}
              | Found:
              |${_existingDoseLog}
              """.trimMargin())
        }
        // Reached only after all four tables have matched.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Watches the four entity tables for changes. There are no shadow tables and no views, and
   * room_master_table is not tracked.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "inventory_item", "medication", "dose_time", "dose_log")
  }

  public override fun clearAllTables() {
    // The true argument tells the base class that the schema has foreign keys. The listed tables
    // are the four entity tables.
    super.performClear(true, "medication", "inventory_item", "dose_time", "dose_log")
  }

  /**
   * Maps each of the five DAO interfaces to the converter classes its implementation reports, so
   * the base class can look up what each DAO needs.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(InventoryDao::class, InventoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MedicationDao::class, MedicationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DoseTimeDao::class, DoseTimeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DoseLogDao::class, DoseLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BackupDao::class, BackupDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    // Empty, so no schema change between versions comes from automatic migration.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the lazily built instance, so repeated calls give the same DAO object. The
   * four accessors below behave the same way.
   */
  public override fun inventoryDao(): InventoryDao = _inventoryDao.value

  public override fun medicationDao(): MedicationDao = _medicationDao.value

  public override fun doseTimeDao(): DoseTimeDao = _doseTimeDao.value

  public override fun doseLogDao(): DoseLogDao = _doseLogDao.value

  public override fun backupDao(): BackupDao = _backupDao.value
}

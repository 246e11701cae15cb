/*
 * Declares the app's Room database over four entity tables, hands out one DAO per concern, and
 * keeps a single process-wide instance. get() builds that instance lazily under a lock and
 * registers the migrations that carry an older database file from schema version 1 up to the
 * current version 4. Those migrations run in sequence when such a file is opened. restoreAll
 * passes a whole replacement dataset to the backup DAO in one call.
 */
package no.obmevel.meddetsamme.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version here must equal the end version of the last registered migration (3→4), or Room
 * cannot open upgraded files.
 */
@Database(
    entities = [InventoryItem::class, Medication::class, DoseTime::class, DoseLog::class],
    version = 4,
    exportSchema = true,
)
@TypeConverters(Converters::class)
abstract class MedDatabase : RoomDatabase() {

    abstract fun inventoryDao(): InventoryDao

    abstract fun medicationDao(): MedicationDao

    abstract fun doseTimeDao(): DoseTimeDao

    abstract fun doseLogDao(): DoseLogDao

    abstract fun backupDao(): BackupDao

    /** Replace the whole dataset (used by backup import). */
    suspend fun restoreAll(
        items: List<InventoryItem>,
        meds: List<Medication>,
        doseTimes: List<DoseTime>,
        logs: List<DoseLog>,
    ) {
        backupDao().replaceAll(items, meds, doseTimes, logs)
    }

    companion object {
        @Volatile
        private var instance: MedDatabase? = null

        /**
         * Version 2: the inventory↔schedule split.
         * Each legacy medication row's per-product fields are copied into an
         * inventory_item row, and the medication row itself survives with
         * its id reused as itemId — so dose_log rows referencing the old
         * medication ids stay valid.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `inventory_item` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`name` TEXT NOT NULL, " +
                        "`strength` TEXT NOT NULL, " +
                        "`unit` TEXT NOT NULL, " +
                        "`form` TEXT NOT NULL, " +
                        "`atcCode` TEXT, " +
                        "`packageSize` REAL, " +
                        "`stockUnits` REAL NOT NULL, " +
                        "`lowStockLeadDays` INTEGER NOT NULL, " +
                        "`rxExpiryEpochDay` INTEGER, " +
                        "`refillsRemaining` INTEGER)",
                )
                // Ids are copied unchanged, so each new item has the same id as the medication row
                // it came from; the legacy inventoryUnits column becomes stockUnits.
                db.execSQL(
                    "INSERT INTO inventory_item " +
                        "(id, name, strength, unit, form, atcCode, packageSize, " +
                        "stockUnits, lowStockLeadDays, rxExpiryEpochDay, refillsRemaining) " +
                        "SELECT id, name, strength, unit, form, atcCode, packageSize, " +
                        "inventoryUnits, lowStockLeadDays, rxExpiryEpochDay, refillsRemaining " +
                        "FROM medication",
                )
                // SQLite's ALTER TABLE cannot add a foreign key, so the new shape is built as a
                // separate table and renamed in place of the old one further down.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `medication_new` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`itemId` INTEGER NOT NULL, " +
                        "`withFood` INTEGER NOT NULL, " +
                        "`notes` TEXT NOT NULL, " +
                        "`active` INTEGER NOT NULL, " +
                        "FOREIGN KEY(`itemId`) REFERENCES `inventory_item`(`id`) " +
                        "ON UPDATE NO ACTION ON DELETE RESTRICT)",
                )
                // Setting itemId from id links every surviving medication to the inventory row
                // copied from itself in the step above.
                db.execSQL(
                    "INSERT INTO medication_new (id, itemId, withFood, notes, active) " +
                        "SELECT id, id, withFood, notes, active FROM medication",
                )
                // The drop has to come after both copies, since they read from the old medication
                // table.
                db.execSQL("DROP TABLE medication")
                db.execSQL("ALTER TABLE medication_new RENAME TO medication")
                // Indexes the foreign-key column, so finding an item's medications and the
                // RESTRICT check on item deletes avoid a full table scan.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_medication_itemId` ON `medication` (`itemId`)")
            }
        }

        /** Version 3 adds dose-time repetition fields (cycleActiveDays /
         *  cycleLengthDays) and the schedule validity window (startEpochDay
         *  / endEpochDay). */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A NOT NULL column added to existing rows needs a DEFAULT, so every existing
                // dose_time row gets 0 here.
                db.execSQL("ALTER TABLE dose_time ADD COLUMN `cycleActiveDays` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE dose_time ADD COLUMN `cycleLengthDays` INTEGER NOT NULL DEFAULT 0")
                // Nullable columns need no default, so existing rows get null.
                db.execSQL("ALTER TABLE dose_time ADD COLUMN `startEpochDay` INTEGER")
                db.execSQL("ALTER TABLE dose_time ADD COLUMN `endEpochDay` INTEGER")
            }
        }

        /** Version 4: yearly season window by MMDD (defaults to 0). */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get 0 for both season bounds.
                db.execSQL("ALTER TABLE dose_time ADD COLUMN `seasonStartMmdd` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE dose_time ADD COLUMN `seasonEndMmdd` INTEGER NOT NULL DEFAULT 0")
            }
        }

        fun get(context: Context): MedDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    MedDatabase::class.java,
                    "med-det-samme.db",
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).build().also { instance = it }
            }
    }
}

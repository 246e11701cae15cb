/*
 * Tests the Room database directly. It checks the schema version, a hand-built version 1 file that
 * must migrate while keeping its rows, and the rules for active, deactivated and cascading
 * medications. It also checks that restoreAll replaces data and rolls back as one unit. seedMed
 * supplies an item, a medication and a dose time, and returns their ids as a triple.
 */
package no.obmevel.meddetsamme

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.runBlocking
import no.obmevel.meddetsamme.data.DoseLog
import no.obmevel.meddetsamme.data.DoseStatus
import no.obmevel.meddetsamme.data.InventoryItem
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.data.MedForm
import no.obmevel.meddetsamme.data.Medication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @get:Rule val reset = DbReset()

    @Test
    fun opensAtVersion4AndLoadsMedicationWithItem() = runBlocking {
        val db = freshDb()
        val (itemId, medId, _) = seedMed(db)
        // The open schema reports version 4.
        assertEquals(4, db.openHelper.readableDatabase.version)
        val mw = db.medicationDao().getById(medId)!!
        assertEquals(itemId, mw.item.id)
        // displayName joins the item's name and strength as seedMed set them.
        assertEquals("Paracet 500 mg", mw.displayName)
    }

    @Test
    fun migratesVersion1FileKeepingRows() = runBlocking {
        // Runs the reset rule's after step directly and deletes the file. MedDatabase.get then
        // finds only the version 1 file written below.
        DbReset().after()
        ctx().deleteDatabase("med-det-samme.db")
        val file = ctx().getDatabasePath("med-det-samme.db").apply { parentFile!!.mkdirs() }
        // Builds the version 1 tables and indices by hand, in the form the migrations expect to
        // find.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE medication (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, strength TEXT NOT NULL, unit TEXT NOT NULL, form TEXT NOT NULL, atcCode TEXT, packageSize REAL, inventoryUnits REAL NOT NULL, lowStockLeadDays INTEGER NOT NULL, rxExpiryEpochDay INTEGER, refillsRemaining INTEGER, withFood INTEGER NOT NULL, notes TEXT NOT NULL, active INTEGER NOT NULL)")
            v1.execSQL("CREATE TABLE dose_time (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, medId INTEGER NOT NULL, minuteOfDay INTEGER NOT NULL, amount REAL NOT NULL, daysOfWeekMask INTEGER NOT NULL, intervalDays INTEGER NOT NULL, anchorEpochDay INTEGER, FOREIGN KEY(medId) REFERENCES medication(id) ON UPDATE NO ACTION ON DELETE CASCADE )")
            v1.execSQL("CREATE INDEX index_dose_time_medId ON dose_time (medId)")
            v1.execSQL("CREATE TABLE dose_log (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, medId INTEGER NOT NULL, doseTimeId INTEGER, scheduledAtMillis INTEGER NOT NULL, amount REAL NOT NULL, status TEXT NOT NULL, actionedAtMillis INTEGER, nagCount INTEGER NOT NULL, FOREIGN KEY(medId) REFERENCES medication(id) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(doseTimeId) REFERENCES dose_time(id) ON UPDATE NO ACTION ON DELETE SET NULL )")
            listOf("index_dose_log_medId ON dose_log (medId)", "index_dose_log_doseTimeId ON dose_log (doseTimeId)",
                "index_dose_log_doseTimeId_scheduledAtMillis ON dose_log (doseTimeId, scheduledAtMillis)",
                "index_dose_log_status ON dose_log (status)").forEach { v1.execSQL("CREATE INDEX $it") }
            // Values are positional. Stock 12 goes into inventoryUnits and withFood is 1.
            v1.execSQL("INSERT INTO medication VALUES (5, 'Ibux', '400 mg', 'tablett', 'TABLET', NULL, 30, 12, 7, NULL, NULL, 1, 'etter mat', 1)")
            v1.execSQL("INSERT INTO dose_time VALUES (9, 5, 480, 1, 127, 0, NULL)")
            v1.execSQL("INSERT INTO dose_log VALUES (1, 5, 9, 1000, 1, 'TAKEN', 1000, 0)")
            // Marking the file as version 1 makes the next open run every migration up to 4.
            v1.version = 1
        }
        val db = MedDatabase.get(ctx())
        val mw = db.medicationDao().getById(5)!!
        // The migrated medication points at an item with its own id, 5, and that item takes over
        // the name and stock.
        assertEquals(5L, mw.med.itemId)
        assertEquals("Ibux", mw.item.name)
        assertEquals(12.0, mw.item.stockUnits, 0.0)
        assertTrue(mw.med.withFood)
        val dt = db.doseTimeDao().getById(9)!!
        // New dose time columns default to 0 for seasonStartMmdd and to null for startEpochDay.
        assertEquals(0, dt.seasonStartMmdd)
        assertNull(dt.startEpochDay)
        assertEquals(DoseStatus.TAKEN, db.doseLogDao().getById(1)!!.status)
    }

    @Test
    fun medicationRulesActiveDeactivateAndCascade() = runBlocking {
        val db = freshDb()
        val (itemId, medId, dtId) = seedMed(db)
        val (_, otherId, _) = seedMed(db, name = "Ibux")
        db.doseLogDao().insert(DoseLog(medId = medId, doseTimeId = dtId, scheduledAtMillis = 1, amount = 1.0))
        // A deactivated medication drops out of getActive but stays in getAllWithItems.
        db.medicationDao().deactivate(otherId)
        assertEquals(listOf(medId), db.medicationDao().getActive().map { it.med.id })
        assertEquals(2, db.medicationDao().getAllWithItems().size)
        // An item in use cannot be deleted.
        assertThrows(SQLiteConstraintException::class.java) { runBlocking { db.inventoryDao().delete(itemId) } }
        // Deleting the medication cascades through the foreign keys to its dose time and its dose
        // log.
        db.medicationDao().delete(medId)
        assertNull(db.medicationDao().getById(medId))
        assertNull(db.doseTimeDao().getById(dtId))
        assertTrue(db.backupDao().allDoseLogs().isEmpty())
    }

    @Test
    fun replaceAllReplacesAndRollsBackOnFailure() = runBlocking {
        val db = freshDb()
        seedMed(db)
        val item = InventoryItem(id = 40, name = "Zyrtec", strength = "10 mg", unit = "tablett", form = MedForm.TABLET)
        // restoreAll replaces the seeded rows, so only Zyrtec remains.
        db.restoreAll(listOf(item), listOf(Medication(id = 41, itemId = 40)), emptyList(), emptyList())
        assertEquals(listOf("Zyrtec"), db.backupDao().allInventoryItems().map { it.name })
        // A medication pointing at a missing item fails the foreign key: nothing changes.
        assertThrows(Exception::class.java) {
            // Item 999 does not exist, so the insert breaks the foreign key.
            runBlocking { db.restoreAll(emptyList(), listOf(Medication(id = 50, itemId = 999)), emptyList(), emptyList()) }
        }
        // The earlier rows are still there, which shows the failed restore was rolled back as a
        // whole.
        assertEquals(listOf(41L), db.backupDao().allMedications().map { it.id })
        assertEquals(listOf("Zyrtec"), db.backupDao().allInventoryItems().map { it.name })
    }
}

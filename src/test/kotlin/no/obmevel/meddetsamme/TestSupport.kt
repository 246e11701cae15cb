package no.obmevel.meddetsamme

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import no.obmevel.meddetsamme.data.DoseTime
import no.obmevel.meddetsamme.data.InventoryItem
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.data.MedForm
import no.obmevel.meddetsamme.data.Medication

/** Each Robolectric test gets a fresh app; the database singleton must follow it. */
fun freshDb(): MedDatabase {
    // A test that opens the database before its first use starts from an empty file.
    DbReset().apply { after() }
    ctx().deleteDatabase("med-det-samme.db")
    return MedDatabase.get(ctx())
}

fun ctx(): Context = ApplicationProvider.getApplicationContext()

/** An item, a medication on it and one daily dose time; returns (itemId, medId, doseTimeId). */
fun seedMed(
    db: MedDatabase, name: String = "Paracet", stock: Double = 20.0, minute: Int = 8 * 60,
    amount: Double = 1.0, rxExpiry: Long? = null, season: Pair<Int, Int> = 0 to 0,
): Triple<Long, Long, Long> = runBlocking {
    val itemId = db.inventoryDao().insert(
        InventoryItem(name = name, strength = "500 mg", unit = "tablett", form = MedForm.TABLET,
            stockUnits = stock, rxExpiryEpochDay = rxExpiry, packageSize = 20.0),
    )
    val medId = db.medicationDao().insert(Medication(itemId = itemId))
    val dtId = db.doseTimeDao().insert(
        DoseTime(medId = medId, minuteOfDay = minute, amount = amount,
            seasonStartMmdd = season.first, seasonEndMmdd = season.second),
    )
    Triple(itemId, medId, dtId)
}

/** Closes the database after a test, so the next test's app opens its own file. */
class DbReset : org.junit.rules.ExternalResource() {
    public override fun after() {
        // The app's start re-arms alarms from the database in the background: let that finish first.
        runBlocking { (ctx() as MedDetSammeApp).appScope.coroutineContext[kotlinx.coroutines.Job]!!.children.toList().forEach { it.join() } }
        val field = MedDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as MedDatabase?)?.close()
        field.set(null, null)
    }
}

/** Receivers finish their work on Dispatchers.IO: wait for the result. */
fun waitFor(what: String = "condition", check: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        if (check()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

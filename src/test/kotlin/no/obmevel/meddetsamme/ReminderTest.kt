/*
 * Drives reminders through the real broadcast receivers while Robolectric shadows AlarmManager and
 * NotificationManager. Dose alarms create logs and post one grouped notification, then arm the
 * next dose and the nags. Notification actions take, snooze, mute and undo, and stock follows
 * every take and undo. Supply checks post notices, and season actions move a dose time's date
 * window. The last test checks ScheduleEngine's calendar and threshold rules with fixed dates.
 */
package no.obmevel.meddetsamme

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import no.obmevel.meddetsamme.alarm.DoseActionReceiver
import no.obmevel.meddetsamme.alarm.DoseAlarmReceiver
import no.obmevel.meddetsamme.alarm.SeasonActionReceiver
import no.obmevel.meddetsamme.alarm.SupplyCheckReceiver
import no.obmevel.meddetsamme.data.DoseLog
import no.obmevel.meddetsamme.data.DoseStatus
import no.obmevel.meddetsamme.data.DoseTime
import no.obmevel.meddetsamme.domain.DoseActions
import no.obmevel.meddetsamme.domain.ScheduleEngine
import no.obmevel.meddetsamme.notify.Notifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    @get:Rule val reset = DbReset()

    private val alarms get() = shadowOf(ctx().getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(ctx().getSystemService(NotificationManager::class.java))
    /**
     * Finds the scheduled alarm whose PendingIntent carries the given logId extra. The -1 default
     * cannot match a real id.
     */
    private fun nagAt(logId: Long): Long? = alarms.scheduledAlarms
        .firstOrNull { shadowOf(it.operation).savedIntent.getLongExtra("logId", -1) == logId }?.triggerAtTime

    /**
     * Today at 08:00 in the device's zone, in epoch milliseconds. It serves as the occurrence key
     * for every intent below.
     */
    private val at8 = LocalDate.now().atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Delivered as Android does, so goAsync has its pending result. */
    private fun fire(intent: Intent, @Suppress("UNUSED_PARAMETER") receiver: android.content.BroadcastReceiver) {
        ctx().sendBroadcast(intent)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
    }

    private fun doseIntent(dtId: Long) = Intent(ctx(), DoseAlarmReceiver::class.java)
        .putExtra("doseTimeId", dtId).putExtra("scheduledAt", at8)

    @Test
    fun doseAlarmLogsPostsOneNotificationAndArmsNextAndNag() {
        val db = freshDb()
        val (_, _, dt1) = seedMed(db, name = "Paracet")
        val (_, _, dt2) = seedMed(db, name = "Ibux")
        // If 08:00 has already passed today, the next dose alarm belongs to 08:00 tomorrow.
        val next8 = if (at8 > System.currentTimeMillis()) at8 else at8 + 24 * 3600_000L
        // Both alarms of the minute run at once; each posts and then arms its nag.
        fire(doseIntent(dt1), DoseAlarmReceiver())
        fire(doseIntent(dt2), DoseAlarmReceiver())
        waitFor("next dose and both nags") {
            val times = alarms.scheduledAlarms.map { it.triggerAtTime }
            // Both nags must fall between 9 and 10 minutes from now, one for each log.
            next8 in times && times.count { it > System.currentTimeMillis() + 9 * 60_000 && it <= System.currentTimeMillis() + 10 * 60_000 } == 2
        }
        // Two logs, one per dose time, exist for the 08:00 occurrence.
        assertEquals(2, runBlocking { db.doseLogDao().getActiveAtOccurrence(at8, 6).size })
        // Both doses share one notification whose id is derived from the occurrence, so its title
        // counts two medicines and only one notification exists.
        val title = notifications.getNotification(Notifications.doseNotificationId(at8)).extras.getCharSequence("android.title")
        assertEquals("2 medisiner kl. 08:00", title.toString())
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun nagPastTheCapArmsNothing() = runBlocking {
        val db = freshDb()
        val (_, medId, dtId) = seedMed(db)
        // The log is from yesterday and has a nagCount of 6, which the test treats as the cap.
        val logId = db.doseLogDao().insert(DoseLog(medId = medId, doseTimeId = dtId, scheduledAtMillis = at8 - 86_400_000, amount = 1.0, nagCount = 6))
        fire(Intent(ctx(), DoseAlarmReceiver::class.java).putExtra("logId", logId), DoseAlarmReceiver())
        // The sleep gives the receiver time to act before the checks show that it changed nothing.
        Thread.sleep(300)
        waitFor { true }
        // The count stays at 6 and no nag alarm is armed for the log.
        assertEquals(6, db.doseLogDao().getById(logId)!!.nagCount)
        assertNull(nagAt(logId))
    }

    @Test
    fun notificationActionsTakeSnoozeMuteAndUndo() = runBlocking {
        val db = freshDb()
        // The first medicine takes 2 units from a stock of 10.
        val (itemId, _, dt1) = seedMed(db, stock = 10.0, amount = 2.0)
        val (_, _, dt2) = seedMed(db, name = "Ibux", stock = 5.0)
        val actions = DoseActions(ctx())
        // ensureLog creates the logs that the actions act on, keyed by dose time and occurrence.
        val log1 = actions.ensureLog(dt1, at8)
        val log2 = actions.ensureLog(dt2, at8)

        // The actions name only the occurrence, not a log.
        fire(Intent(ctx(), DoseActionReceiver::class.java).setAction(DoseActionReceiver.ACTION_SNOOZE).putExtra("scheduledAt", at8), DoseActionReceiver())
        waitFor("snoozed") { runBlocking { db.doseLogDao().getById(log2.id)!!.status == DoseStatus.SNOOZED } }
        waitFor("snooze alarm") { nagAt(log2.id) != null }
        // A snooze re-arms the log's alarm more than 14 minutes from now.
        assertTrue(nagAt(log2.id)!! > System.currentTimeMillis() + 14 * 60_000)

        fire(Intent(ctx(), DoseActionReceiver::class.java).setAction(DoseActionReceiver.ACTION_MUTE).putExtra("scheduledAt", at8), DoseActionReceiver())
        // Mute sets the nag count to 6, the cap.
        waitFor("muted") { runBlocking { db.doseLogDao().getById(log1.id)!!.nagCount == 6 } }

        fire(Intent(ctx(), DoseActionReceiver::class.java).setAction(DoseActionReceiver.ACTION_TAKEN).putExtra("scheduledAt", at8), DoseActionReceiver())
        // A take draws stock and cancels its nag and the notification after its status is saved.
        waitFor("taken, stock drawn, nags and notification gone") {
            // A take consumes 2 of the 10 units, leaving 8.
            runBlocking { db.backupDao().allDoseLogs().all { it.status == DoseStatus.TAKEN } && db.inventoryDao().getById(itemId)!!.stockUnits == 8.0 } &&
                notifications.getNotification(Notifications.doseNotificationId(at8)) == null &&
                nagAt(log1.id) == null && nagAt(log2.id) == null
        }

        actions.take(log1.id) // a second take draws nothing
        assertEquals(8.0, db.inventoryDao().getById(itemId)!!.stockUnits, 0.0)
        // Undo puts the 2 units back, giving 10, and resets the status to pending.
        actions.undo(log1.id)
        assertEquals(10.0, db.inventoryDao().getById(itemId)!!.stockUnits, 0.0)
        assertEquals(DoseStatus.PENDING, db.doseLogDao().getById(log1.id)!!.status)
    }

    @Test
    fun supplyCheckPostsLowStockPrescriptionAndSeasonNotices() {
        val db = freshDb()
        val today = LocalDate.now()
        // Three units of stock and a prescription expiring in 2 days trigger both the low-stock
        // notice and the renewal notice. The title reports 3 days of supply.
        seedMed(db, name = "Paracet", stock = 3.0, rxExpiry = today.toEpochDay() + 2)
        val soon = today.plusDays(3)
        // Season bounds are written as month times 100 plus day. This season starts in 3 days and
        // ends in 60.
        val (_, seasonMed, _) = seedMed(db, name = "Zyrtec", stock = 100.0,
            season = (soon.monthValue * 100 + soon.dayOfMonth) to (today.plusDays(60).let { it.monthValue * 100 + it.dayOfMonth }))
        fire(Intent(ctx(), SupplyCheckReceiver::class.java), SupplyCheckReceiver())
        waitFor("digests") { notifications.allNotifications.size >= 3 }
        val low = notifications.getNotification(1_000_000_007)
        assertEquals("Paracet: lager for 3 dager", low.extras.getCharSequence("android.title").toString())
        assertEquals("Paracet: resept må fornyes", notifications.getNotification(1_000_000_009).extras.getCharSequence("android.title").toString())
        val season = notifications.getNotification(Notifications.seasonNotificationId(seasonMed))
        // The season notice offers a single action, which starts the season now.
        assertEquals("Start nå", season.actions.single().title.toString())
    }

    @Test
    fun seasonActionsMoveTheDateWindowAndRearm() = runBlocking {
        val db = freshDb()
        // The season runs from 1 May (501) to 31 August (831) in the MMDD form.
        val (_, medId, dtId) = seedMed(db, season = 501 to 831)
        val today = LocalDate.now().toEpochDay()
        // Start now sets the dose time's start day to today. Extend sets its end day to 14 days
        // from today, and both are followed by a new alarm.
        fire(Intent(ctx(), SeasonActionReceiver::class.java).setAction(SeasonActionReceiver.ACTION_START_NOW).putExtra("medId", medId), SeasonActionReceiver())
        waitFor("start") { runBlocking { db.doseTimeDao().getById(dtId)!!.startEpochDay == today } }
        fire(Intent(ctx(), SeasonActionReceiver::class.java).setAction(SeasonActionReceiver.ACTION_EXTEND).putExtra("medId", medId), SeasonActionReceiver())
        waitFor("extend") { runBlocking { db.doseTimeDao().getById(dtId)!!.endEpochDay == today + 14 } }
        waitFor("re-armed") { alarms.scheduledAlarms.isNotEmpty() }
    }

    @Test
    fun scheduleEngineRules() {
        // 2 March 2026 is a Monday, so the weekday rules below have a fixed base.
        val monday = LocalDate.of(2026, 3, 2)
        assertEquals(DayOfWeek.MONDAY, monday.dayOfWeek)
        // The mask has bits 1, 3 and 5 set. The assertions show that bit 1 is Monday, which makes
        // the days Monday, Wednesday and Friday.
        val mwf = DoseTime(medId = 1, minuteOfDay = 480, amount = 2.0, daysOfWeekMask = 0b0101010)
        assertTrue(ScheduleEngine.occursOn(mwf, monday))
        assertFalse(ScheduleEngine.occursOn(mwf, monday.plusDays(1)))
        // Interval: every 3rd day from the anchor; without an anchor never.
        val every3 = DoseTime(medId = 1, minuteOfDay = 480, amount = 1.0, intervalDays = 3, anchorEpochDay = monday.toEpochDay())
        // Counting from the Monday anchor, day 6 is a multiple of 3 and day 4 is not.
        assertTrue(ScheduleEngine.occursOn(every3, monday.plusDays(6)))
        assertFalse(ScheduleEngine.occursOn(every3, monday.plusDays(4)))
        assertFalse(ScheduleEngine.occursOn(every3.copy(anchorEpochDay = null), monday))
        // A dose time with no anchor never occurs, so it consumes nothing.
        assertEquals(0.0, ScheduleEngine.dailyConsumption(listOf(every3.copy(anchorEpochDay = null)), monday), 0.0)
        // Cycle: 21 on, 7 off.
        val cycle = DoseTime(medId = 1, minuteOfDay = 480, amount = 1.0, cycleActiveDays = 21, cycleLengthDays = 28, anchorEpochDay = monday.toEpochDay())
        // Days 0 to 20 of each 28-day cycle are active, so day 20 counts and day 22 does not. One
        // unit over 21 of 28 days gives 0.75 per day.
        assertTrue(ScheduleEngine.occursOn(cycle, monday.plusDays(20)))
        assertFalse(ScheduleEngine.occursOn(cycle, monday.plusDays(22)))
        assertEquals(0.75, ScheduleEngine.dailyConsumption(listOf(cycle), monday), 1e-9)
        // Season across new year, widened by a start date before it.
        val winter = DoseTime(medId = 1, minuteOfDay = 480, amount = 1.0, seasonStartMmdd = 1011, seasonEndMmdd = 420)
        assertTrue(ScheduleEngine.occursOn(winter, LocalDate.of(2027, 1, 5)))
        assertFalse(ScheduleEngine.occursOn(winter, LocalDate.of(2026, 6, 1)))
        // A start day of 1 October opens the season early, so 5 October counts.
        val early = winter.copy(startEpochDay = LocalDate.of(2026, 10, 1).toEpochDay())
        assertTrue(ScheduleEngine.occursOn(early, LocalDate.of(2026, 10, 5)))
        // Counting from 1 June, the next season start is 11 October.
        assertEquals(LocalDate.of(2026, 10, 11), ScheduleEngine.nextSeasonStart(listOf(winter), LocalDate.of(2026, 6, 1)))
        // The next occurrence after Monday 08:00 is Wednesday 4 March, so the current slot itself
        // is excluded.
        assertEquals(LocalDateTime.of(2026, 3, 4, 8, 0), ScheduleEngine.nextOccurrence(mwf, monday.atTime(8, 0)))
        // Consumption, refill and renewal thresholds.
        assertEquals(2.0 * 3 / 7, ScheduleEngine.dailyConsumption(listOf(mwf), monday), 1e-9)
        // At 1 unit a day, 10 units last 10 days, which meets a 10-day lead and needs a refill. 11
        // units do not, and zero consumption never needs one.
        assertTrue(ScheduleEngine.needsRefill(10.0, 1.0, 10))
        assertFalse(ScheduleEngine.needsRefill(11.0, 1.0, 10))
        assertFalse(ScheduleEngine.needsRefill(1.0, 0.0, 10))
        // A prescription expiring within 14 days needs renewal; one 15 days away does not.
        assertTrue(ScheduleEngine.needsRenewal(monday.toEpochDay() + 14, monday))
        assertFalse(ScheduleEngine.needsRenewal(monday.toEpochDay() + 15, monday))
    }
}

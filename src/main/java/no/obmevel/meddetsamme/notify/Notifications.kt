/*
 * Builds and posts the app's notifications: dose reminders, digests for low stock and
 * prescriptions, and season reminders. createChannels has to run before anything is posted,
 * because every builder targets CHANNEL_DOSES or CHANNEL_SUPPLY. A dose notification covers all
 * entries due in the same minute. Its content intent and its action broadcasts all use the request
 * code from doseNotificationId. The two supply digests share supplyDigestBuilder and use fixed
 * ids, while season reminders take ids offset from the med id. post drops a notification without
 * error when the app's notifications are disabled.
 */
package no.obmevel.meddetsamme.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import no.obmevel.meddetsamme.MainActivity
import no.obmevel.meddetsamme.R
import no.obmevel.meddetsamme.alarm.DoseActionReceiver
import no.obmevel.meddetsamme.alarm.SeasonActionReceiver
import no.obmevel.meddetsamme.data.DoseLog
import no.obmevel.meddetsamme.data.MedWithItem

object Notifications {
    const val CHANNEL_DOSES = "doses"
    const val CHANNEL_SUPPLY = "supply"
    /** Ongoing summary listing meds that need a new prescription. */
    const val RX_NOTIFICATION_ID = 1_000_000_009
    /** Digest of meds running low — one notification instead of one per med. */
    const val SUPPLY_NOTIFICATION_ID = 1_000_000_007
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm")

    /** Deterministic per scheduled minute so repeats update the same notification. */
    fun doseNotificationId(scheduledAtMillis: Long): Int =
        ((scheduledAtMillis / 60_000) % Int.MAX_VALUE).toInt()

    /**
     * Registers both channel ids that the builders below refer to.
     */
    fun createChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_DOSES, "Doser",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Påminnelser om å ta medisin"
                setBypassDnd(false)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SUPPLY, "Lager og resept",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = "Lite på lager eller resept som må fornyes" },
        )
    }

    /**
     * One notification for everything due at the same moment, so two meds at
     * 08:00 show up as a single alert with a combined “Tatt alle”. With one
     * entry it behaves exactly like a per-med dose notification.
     */
    fun buildDoseNotification(
        context: Context,
        entries: List<Pair<MedWithItem, DoseLog>>,
        scheduledAtMillis: Long,
        alertAgain: Boolean = true,
    ): Notification {
        // Fails fast with IllegalArgumentException. Without this check, an empty list would only
        // fail later at maxOf with a less clear error.
        require(entries.isNotEmpty()) { "Dose notification needs at least one med" }
        val time = timeFmt.format(
            Instant.ofEpochMilli(scheduledAtMillis).atZone(ZoneId.systemDefault()),
        )
        val multi = entries.size > 1
        val nag = entries.maxOf { it.second.nagCount }
        val nagSuffix = if (nag > 0) " (påminnelse $nag)" else ""

        // The infix `to` binds more loosely than `+`, so nagSuffix goes on the body, not the
        // title. Example: "2 medisiner kl. 08:00" with body "A 1 tablett · B 0.5 ml (påminnelse
        // 1)".
        val (title, body) = if (multi) {
            "${entries.size} medisiner kl. $time" to
                entries.joinToString(" · ") { (mw, log) ->
                    "${mw.displayName} ${formatAmount(log.amount)} ${mw.item.unit}"
                } + nagSuffix
        } else {
            // With a single med, the title is its display name. The body adds the "with food"
            // hint, which the multi-med body leaves to the inbox lines.
            val (mw, log) = entries.first()
            mw.displayName to buildString {
                append("${formatAmount(log.amount)} ${mw.item.unit} kl. $time")
                if (mw.med.withFood) append(" — tas med mat")
                append(nagSuffix)
            }
        }

        // The request code is the per-minute id, for example 120_000 ms gives 2. With
        // FLAG_UPDATE_CURRENT, rebuilding for the same minute replaces this intent, while other
        // minutes keep their own.
        val contentIntent = PendingIntent.getActivity(
            context,
            doseNotificationId(scheduledAtMillis),
            Intent(context, MainActivity::class.java),
            FLAGS,
        )
        // AutoCancel is off, so tapping the body opens the app but leaves the reminder in place.
        // When alertAgain is false, setOnlyAlertOnce makes a repost under the same id update
        // silently instead of sounding again.
        val builder = NotificationCompat.Builder(context, CHANNEL_DOSES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentIntent)
            .setAutoCancel(false)
            .setOngoing(false)
            .setOnlyAlertOnce(!alertAgain)
            .addAction(
                0,
                if (multi) "Tatt alle" else "Tatt",
                doseAction(context, scheduledAtMillis, DoseActionReceiver.ACTION_TAKEN),
            )
            .addAction(
                0,
                if (multi) "Utsett alle" else "Utsett 15 min",
                doseAction(context, scheduledAtMillis, DoseActionReceiver.ACTION_SNOOZE),
            )

        // In the expanded view, each med gets its own line from lineFor, since the collapsed body
        // only fits the joined summary.
        if (multi) {
            val inbox = NotificationCompat.InboxStyle().setBigContentTitle("Medisiner kl. $time$nagSuffix")
            entries.forEach { (mw, log) -> inbox.addLine(lineFor(mw, log)) }
            builder.setStyle(inbox)
        }
        // Nag counts start at 0, so "Ikke forstyrr" appears only from the first repeated reminder
        // onward.
        if (nag >= 1) {
            builder.addAction(
                0,
                if (multi) "Ikke forstyrr alle" else "Ikke forstyrr",
                doseAction(context, scheduledAtMillis, DoseActionReceiver.ACTION_MUTE),
            )
        }
        return builder.build()
    }

    private fun lineFor(mw: MedWithItem, log: DoseLog): String = buildString {
        append("${mw.displayName}: ${formatAmount(log.amount)} ${mw.item.unit}")
        if (mw.med.withFood) append(" — med mat")
    }

    /**
     * All three actions share one request code. Their intents differ by action string, which
     * Intent.filterEquals compares, so they do not overwrite one another. The receiver gets only
     * the scheduled time, not the med ids.
     */
    private fun doseAction(context: Context, scheduledAtMillis: Long, action: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            doseNotificationId(scheduledAtMillis),
            Intent(context, DoseActionReceiver::class.java)
                .setAction(action)
                .putExtra(DoseActionReceiver.EXTRA_SCHEDULED_AT, scheduledAtMillis),
            FLAGS,
        )

    /**
     * With exactly one line, that line becomes the title. Otherwise the title shows the count, for
     * example "Lite på lager (3)".
     */
    fun buildLowStockNotification(context: Context, lines: List<String>): Notification {
        val title = if (lines.size == 1) lines.first() else "Lite på lager (${lines.size})"
        return supplyDigestBuilder(context, SUPPLY_NOTIFICATION_ID, lines)
            .setContentTitle(title)
            .setAutoCancel(true)
            .build()
    }

    /**
     * Marked ongoing, so the user cannot swipe it away. It stays until cancel is called with
     * RX_NOTIFICATION_ID.
     */
    fun buildRxNotification(context: Context, lines: List<String>): Notification {
        val title = if (lines.size == 1) lines.first() else "Resepter må fornyes (${lines.size})"
        return supplyDigestBuilder(context, RX_NOTIFICATION_ID, lines)
            .setContentTitle(title)
            .setOngoing(true)
            .build()
    }

    /** Season reminder with one action: start now, or extend by two weeks. */
    fun buildSeasonNotification(
        context: Context,
        medId: Long,
        title: String,
        body: String,
        starting: Boolean,
    ): Notification {
        // The same id serves as the request code for both the action broadcast and the content
        // activity intent. Broadcast and activity PendingIntents do not collide.
        val nid = seasonNotificationId(medId)
        val action = if (starting) SeasonActionReceiver.ACTION_START_NOW
        else SeasonActionReceiver.ACTION_EXTEND
        val actionLabel = if (starting) "Start nå" else "Forleng 2 uker"
        val actionIntent = PendingIntent.getBroadcast(
            context,
            nid,
            Intent(context, SeasonActionReceiver::class.java)
                .setAction(action)
                .putExtra(SeasonActionReceiver.EXTRA_MED_ID, medId),
            FLAGS,
        )
        val openApp = PendingIntent.getActivity(
            context, nid, Intent(context, MainActivity::class.java), FLAGS,
        )
        return NotificationCompat.Builder(context, CHANNEL_SUPPLY)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .addAction(0, actionLabel, actionIntent)
            .build()
    }

    /**
     * Uses the notification id as the request code, so the low-stock and prescription digests keep
     * separate open-app intents. The content text joins all lines, and the inbox lists them one
     * per row.
     */
    private fun supplyDigestBuilder(
        context: Context,
        requestCode: Int,
        lines: List<String>,
    ): NotificationCompat.Builder {
        val openApp = PendingIntent.getActivity(
            context, requestCode, Intent(context, MainActivity::class.java), FLAGS,
        )
        val inbox = NotificationCompat.InboxStyle().also { s -> lines.forEach { s.addLine(it) } }
        return NotificationCompat.Builder(context, CHANNEL_SUPPLY)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(lines.joinToString(" · "))
            .setStyle(inbox)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(openApp)
    }

    /** posts only if notifications are enabled for the app */
    fun post(context: Context, id: Int, notification: Notification) {
        val nm = NotificationManagerCompat.from(context)
        // Returns without posting when the user has disabled notifications for the app, so callers
        // get no feedback.
        if (!nm.areNotificationsEnabled()) return
        try {
            nm.notify(id, notification)
        } catch (e: SecurityException) {
            // permission already checked above; safety net
        }
    }

    fun cancel(context: Context, id: Int) {
        NotificationManagerCompat.from(context).cancel(id)
    }

    /**
     * Drops the decimal part for whole numbers, for example 2.0 gives "2" and 0.5 stays "0.5".
     */
    private fun formatAmount(amount: Double): String =
        if (amount == amount.toLong().toDouble()) amount.toLong().toString() else amount.toString()

    /**
     * FLAG_UPDATE_CURRENT lets a rebuilt intent with a matching request code and action replace
     * the extras of the existing one. FLAG_IMMUTABLE is required on Android 12 and later.
     */
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * Offsets the med id into its own range, for example medId 5 gives 2_000_000_005. The same
     * value is used as the notification id and as the request code for the season reminder's
     * intents.
     */
    fun seasonNotificationId(medId: Long): Int =
        (2_000_000_000L + medId).toInt()
}

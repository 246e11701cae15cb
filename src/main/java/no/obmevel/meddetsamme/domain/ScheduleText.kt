package no.obmevel.meddetsamme.domain

import java.time.LocalDate
import java.time.MonthDay
import java.time.format.DateTimeFormatter
import java.util.Locale
import no.obmevel.meddetsamme.data.DoseTime

/** Norwegian human text for a [DoseTime]'s schedule. */
object ScheduleText {
  private val DAY_ABBREV = listOf("søn", "man", "tir", "ons", "tor", "fre", "lør") // 0=Sun
  private val dateFmt = DateTimeFormatter.ofPattern("d. MMM", Locale.forLanguageTag("nb"))

  /** e.g. "08:00 (man, ons, fre) · syklus 2/4 · 3. mai–2. jul · sesong 10. sep–5. jun" */
  fun describe(doseTime: DoseTime): String {
    // For example, 495 minutes gives 08:15.
    val hour = doseTime.minuteOfDay / 60
    val minute = doseTime.minuteOfDay % 60
    return "%02d:%02d %s%s%s%s".format(
      hour,
      minute,
      daysText(doseTime),
      cycleText(doseTime),
      windowText(doseTime),
      seasonText(doseTime),
    )
  }

  /** " · syklus 3/4", or "" for a continuous (non-cycling) time. */
  fun cycleText(doseTime: DoseTime): String {
    val len = doseTime.cycleLengthDays
    val day = doseTime.cycleActiveDays
    // A cycle shows only when the active days are fewer than its length. For example, len 4 and
    // day 3 give " · syklus 3/4", while day 0 or day 4 give "".
    return if (len > 0 && day in 1..<len) " · syklus $day/$len" else ""
  }

  /** The optional validity window as Norwegian text; empty when none. */
  fun windowText(doseTime: DoseTime): String {
    val start = doseTime.startEpochDay?.let { LocalDate.ofEpochDay(it) }
    val end = doseTime.endEpochDay?.let { LocalDate.ofEpochDay(it) }
    return when {
      start != null && end != null -> " · ${dateFmt.format(start)}–${dateFmt.format(end)}"
      start != null -> " · f.o.m. ${dateFmt.format(start)}"
      end != null -> " · t.o.m. ${dateFmt.format(end)}"
      else -> ""
    }
  }

  /** " · sesong 10. sep–5. jun", or "" when the time has no season. */
  fun seasonText(doseTime: DoseTime): String {
    val start = doseTime.seasonStartMmdd
    val end = doseTime.seasonEndMmdd
    // A zero at either end means no season.
    return if (start > 0 && end > 0) " · sesong ${mmddText(start)}–${mmddText(end)}" else ""
  }

  // mmdd -> "10. sep" via MonthDay (leap-day safe).
  private fun mmddText(mmdd: Int): String =
    MonthDay.of(mmdd / 100, mmdd % 100).format(dateFmt)

  /** A single date as an "d. MMM" label. */
  fun dateLabel(date: LocalDate): String = dateFmt.format(date)

  /** "(daglig)", "(man–fre)", or the comma-separated weekday list. */
  fun daysText(doseTime: DoseTime): String {
    // An interval above one day overrides the weekday mask.
    if (doseTime.intervalDays > 1) return "(hver ${doseTime.intervalDays}. dag)"
    // Only the low seven bits count. Bit n matches DAY_ABBREV[n], so bit 0 is Sunday and bit 6 is
    // Saturday.
    val mask = doseTime.daysOfWeekMask and 0b1111111
    return when (mask) {
      0 -> "(aldri)"
      0b1111111 -> "(daglig)"
      // Bits 1–5 are Monday to Friday, and 0b1000001 is Sunday plus Saturday.
      0b0111110 -> "(man–fre)"
      0b1000001 -> "(lør–søn)"
      else ->
        "(" +
          (1..7)
            .map { (it % 7) } // 1..6,0  => sunday last, in Sunday-first bit order
            .filter { mask and (1 shl it) != 0 }
            .map { DAY_ABBREV[it] }
            .joinToString(", ") +
          ")"
    }
  }

  /** "1 dag" or "n dager" for a day count. */
  fun daysCount(days: Int): String = if (days == 1) "1 dag" else "$days dager"

  /** A dose amount plus its unit, as stored — e.g. "1 glass", "1,5 g", "500 mg". */
  fun amountText(amount: Double, unit: String): String {
    // Whole amounts drop ".0", so 2.0 shows as "2". Others use a Norwegian decimal comma, so 1.5
    // shows as "1,5".
    val n =
      if (amount == amount.toLong().toDouble()) amount.toLong().toString()
      else amount.toString().replace('.', ',')
    return "$n $unit"
  }
}

package no.obmevel.meddetsamme.domain

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.MonthDay

import no.obmevel.meddetsamme.data.DoseLog
import no.obmevel.meddetsamme.data.DoseStatus
import no.obmevel.meddetsamme.data.DoseTime

/**
 * Beregner når doser skal tas, sesonger, forbruk og behov for påfyll
 * og fornyelse.
 */
object ScheduleEngine {

    private const val SEARCH_HORIZON_DAYS = 366

    /**
     * DayOfWeek.value runs from Monday=1 to Sunday=7, so Sunday maps to bit 0 and Saturday to bit
     * 6 in daysOfWeekMask.
     */
    fun bitFor(day: DayOfWeek): Int = day.value % 7

    /** Datogrenser, timeplan og syklusvindu må alle slå til. */
    fun occursOn(doseTime: DoseTime, date: LocalDate): Boolean =
        withinDateBounds(doseTime, date) &&
            baseOccursOn(doseTime, date) &&
            inCycleWindow(doseTime, date)

    private fun baseOccursOn(doseTime: DoseTime, date: LocalDate): Boolean =
        if (doseTime.intervalDays > 1) {
            // Hver N. dag etter forankringen. Uten ankerdato har vi ingen
            // referanse å regne fra, og skal ikke gjette.
            val anchor = doseTime.anchorEpochDay ?: return false
            val diff = date.toEpochDay() - anchor
            // No dose before the anchor. With interval 3 and anchor day 100, doses fall on days
            // 100, 103, 106 and so on.
            diff >= 0 && diff % doseTime.intervalDays == 0L
        } else {
            // An intervalDays of 0 or 1 falls back to the weekday mask.
            val bit = 1 shl bitFor(date.dayOfWeek)
            (doseTime.daysOfWeekMask and bit) != 0
        }

    /**
     * Syklus: de første cycleActiveDays dagene av hver periode på
     * cycleLengthDays dager, regnet fra ankerdatoen. Uten gyldig syklus
     * eller ankerdato gjelder ingen begrensning.
     */
    private fun inCycleWindow(doseTime: DoseTime, date: LocalDate): Boolean {
        val length = doseTime.cycleLengthDays
        val active = doseTime.cycleActiveDays
        // An active count of 0, or one that covers the whole cycle, disables the cycle instead of
        // blocking every day.
        if (length <= 0 || active !in 1..<length) return true
        val anchor = doseTime.anchorEpochDay ?: return true
        val day = date.toEpochDay()
        if (day < anchor) return false
        // With length 28, active 21 and anchor day 0: day 30 gives offset 2 and is on; day 50
        // gives offset 22 and is off.
        val offset = Math.floorMod(day - anchor, length.toLong())
        return offset < active
    }

    /**
     * Sesongfilter med rene MM-DD-grenser; sesonger over årsskiftet
     * (1011–0420) regnes rett.
     */
    private fun inSeason(doseTime: DoseTime, date: LocalDate): Boolean {
        val start = doseTime.seasonStartMmdd
        val end = doseTime.seasonEndMmdd
        val mmdd = date.monthValue * 100 + date.dayOfMonth
        // When start is greater than end the season wraps the new year. With 1011–0420, January 5
        // (105) is in season.
        return if (start <= end) mmdd in start..end else (mmdd >= start || mmdd <= end)
    }

    /**
     * A zero in either bound means there is no season.
     */
    private fun isSeasonal(doseTime: DoseTime) =
        doseTime.seasonStartMmdd > 0 && doseTime.seasonEndMmdd > 0

    /**
     * MonthDay.of throws on an invalid month or day. In a non-leap year, 0229 becomes February 28.
     */
    private fun mmddToDate(mmdd: Int, year: Int): LocalDate =
        MonthDay.of(mmdd / 100, mmdd % 100).atYear(year)

    /**
     * Start- og sluttdato for dosen. For sesongdoser gjelder sesongen
     * først; datogrensene utvider den bare frem til første sesongstart
     * og fra siste sesongslutt.
     */
    private fun withinDateBounds(doseTime: DoseTime, date: LocalDate): Boolean {
        if (!isSeasonal(doseTime)) {
            val day = date.toEpochDay()
            doseTime.startEpochDay?.let { if (day < it) return false }
            doseTime.endEpochDay?.let { if (day > it) return false }
            return true
        }
        if (inSeason(doseTime, date)) return true

        val day = date.toEpochDay()
        doseTime.startEpochDay?.let { startDay ->
            // Fra startdato frem til første sesongstart på eller etter den.
            val startDate = LocalDate.ofEpochDay(startDay)
            var startSeason = mmddToDate(doseTime.seasonStartMmdd, startDate.year)
            // If the start date falls after this year's season start, the next season start is in
            // the following year.
            if (startSeason.toEpochDay() < startDay) {
                startSeason = mmddToDate(doseTime.seasonStartMmdd, startDate.year + 1)
            }
            if (day in startDay until startSeason.toEpochDay()) return true
        }
        doseTime.endEpochDay?.let { endDay ->
            // Fra dagen etter siste sesongslutt på eller før sluttdato, til og med sluttdato.
            val endDate = LocalDate.ofEpochDay(endDay)
            var seasonEnd = mmddToDate(doseTime.seasonEndMmdd, endDate.year)
            if (seasonEnd.toEpochDay() > endDay) {
                seasonEnd = mmddToDate(doseTime.seasonEndMmdd, endDate.year - 1)
            }
            // This window runs from the day after that season end through endDay, inclusive.
            if (day in (seasonEnd.toEpochDay() + 1)..endDay) return true
        }
        return false
    }

    /** Er legemiddelet i sesong i dag? */
    fun inSeasonNow(doseTimes: List<DoseTime>, today: LocalDate): Boolean =
        doseTimes.any { isSeasonal(it) && withinDateBounds(it, today) }

    fun isSeasonal(doseTimes: List<DoseTime>) = doseTimes.any { isSeasonal(it) }

    /**
     * Første dag fra og med i dag der legemiddelet er i sesong, eller null
     * uten sesongdoser eller treff innen søkehorisonten.
     */
    fun nextSeasonStart(doseTimes: List<DoseTime>, today: LocalDate): LocalDate? {
        val seasonal = doseTimes.filter { isSeasonal(it) }
        if (seasonal.isEmpty()) return null
        var date = today
        repeat(SEARCH_HORIZON_DAYS) {
            if (seasonal.any { withinDateBounds(it, date) }) return date
            date = date.plusDays(1)
        }
        return null
    }

    /**
     * Siste dag legemiddelet er i sesong sammenhengende fra i dag.
     * Null betyr «ikke i sesong».
     */
    fun currentSeasonEnd(doseTimes: List<DoseTime>, today: LocalDate): LocalDate? {
        val seasonal = doseTimes.filter { isSeasonal(it) && withinDateBounds(it, today) }
        if (seasonal.isEmpty()) return null
        var date = today
        repeat(SEARCH_HORIZON_DAYS) {
            // The search stops at the first day that none of today's in-season dose times cover.
            if (seasonal.any { withinDateBounds(it, date.plusDays(1)) }) {
                date = date.plusDays(1)
            } else {
                return date
            }
        }
        return date
    }

    /**
     * Neste forekomst ETTER [after], eller null når ingen finnes innen
     * søkehorisonten.
     */
    fun nextOccurrence(
        doseTime: DoseTime,
        after: LocalDateTime,
    ): LocalDateTime? {
        // minuteOfDay must be 0–1439, or LocalTime.of throws.
        val time = LocalTime.of(doseTime.minuteOfDay / 60, doseTime.minuteOfDay % 60)

        // Søker dag for dag; dagens klokkeslett telles bare hvis det ligger etter [after].
        var date = after.toLocalDate()
        // A dose at exactly [after] is skipped, so the search starts tomorrow.
        if (time <= after.toLocalTime()) date = date.plusDays(1)
        repeat(SEARCH_HORIZON_DAYS) {
            if (occursOn(doseTime, date)) return LocalDateTime.of(date, time)
            date = date.plusDays(1)
        }
        return null
    }

    /** Tidligste kommende forekomst blant flere doser. */
    fun nextOccurrence(doseTimes: List<DoseTime>, after: LocalDateTime): Pair<DoseTime, LocalDateTime>? =
        doseTimes.mapNotNull { dt -> nextOccurrence(dt, after)?.let { dt to it } }
            .minByOrNull { it.second }

    /** Alle dose-klokkeslett på [date], sortert etter tid. */
    fun occurrencesOn(doseTimes: List<DoseTime>, date: LocalDate): List<Pair<DoseTime, LocalDateTime>> =
        doseTimes
            .filter { occursOn(it, date) }
            .map { it to LocalDateTime.of(date, LocalTime.of(it.minuteOfDay / 60, it.minuteOfDay % 60)) }
            .sortedBy { it.second }

    /**
     * Estimert daglig forbruk av én medisin, skalert for intervall,
     * ukedager og syklus. Doser utenfor datogrensene i dag teller ikke.
     */
    fun dailyConsumption(doseTimes: List<DoseTime>, today: LocalDate): Double =
        doseTimes.sumOf { dt ->
            if (!withinDateBounds(dt, today)) return@sumOf 0.0
            var daily = if (dt.intervalDays > 1) {
                // Uten ankerdato regnes forbruket som null.
                if (dt.anchorEpochDay != null) dt.amount / dt.intervalDays else 0.0
            } else {
                // Only the seven weekday bits count. With amount 2 on Monday, Wednesday and
                // Friday: 2 × 3 / 7 ≈ 0.857 per day.
                dt.amount * Integer.bitCount(dt.daysOfWeekMask and 0b1111111) / 7.0
            }
            if (dt.cycleLengthDays > 0 && dt.cycleActiveDays in 1..<dt.cycleLengthDays) {
                // 21 active days of 28 scale the daily amount by 0.75.
                daily *= dt.cycleActiveDays.toDouble() / dt.cycleLengthDays
            }
            daily
        }

    /** Hvor mange dager beholdningen rekker, null uten forbruksestimat. */
    fun daysOfSupply(inventoryUnits: Double, dailyConsumption: Double): Double? =
        if (dailyConsumption <= 0) null else inventoryUnits / dailyConsumption

    /**
     * Påfyll trengs når beholdningen rekker [lowStockLeadDays] dager eller
     * mindre; uten forbruksestimat aldri.
     */
    fun needsRefill(inventoryUnits: Double, dailyConsumption: Double, lowStockLeadDays: Int): Boolean {
        val daysLeft = daysOfSupply(inventoryUnits, dailyConsumption) ?: return false
        // Inclusive: 10 units at 1 per day with a 10-day lead already needs a refill.
        return daysLeft <= lowStockLeadDays
    }

    /** Andel tatte doser i prosent — null uten data. */
    fun adherencePercent(logs: List<DoseLog>): Int? {
        if (logs.isEmpty()) return null
        val taken = logs.count { it.status == DoseStatus.TAKEN }
        // Truncates, so 2 taken of 3 gives 66.
        return (taken * 100.0 / logs.size).toInt()
    }

    /** Utløpt eller innen [leadDays] dager. */
    fun needsRenewal(rxExpiryEpochDay: Long?, today: LocalDate, leadDays: Int = 14): Boolean {
        if (rxExpiryEpochDay == null) return false
        // A negative difference means expired, and that also returns true.
        return rxExpiryEpochDay - today.toEpochDay() <= leadDays
    }
}

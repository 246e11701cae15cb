/*
 * Renders all active medications into a multi-page A4 PDF and wraps it in a share chooser. render
 * reads medications, dose times and recent dose logs from the database, then draws text top-down
 * through the local line helper. That helper calls newPageIfNeeded, which mutates the captured
 * page and y so that a page break happens before any line that would cross the bottom margin. The
 * finished document goes to a dated file under the cache's summaries folder, and shareIntentFor
 * exposes that file through a FileProvider URI.
 */
package no.obmevel.meddetsamme.pdf

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.data.MedForm
import no.obmevel.meddetsamme.domain.ScheduleEngine
import no.obmevel.meddetsamme.domain.ScheduleText

/**
 * Lager medisinoversikt som ett PDF-dokument. Tekst-først, ryddig layout.
 * Skrives til cacheDir/summaries/ og deles via FileProvider.
 */
class DoctorSummaryPdf(private val context: Context) {

    private val dateFmt = DateTimeFormatter.ofPattern("d. MMMM yyyy", Locale.forLanguageTag("nb"))

    /**
     * Any form missing from this map falls back to its enum name when the subtitle is built.
     */
    private val formLabels = mapOf(
        MedForm.TABLET to "Tablett", MedForm.CAPSULE to "Kapsel", MedForm.LIQUID to "Flytende",
        MedForm.INJECTION to "Injeksjon", MedForm.DROPS to "Dråper", MedForm.SPRAY to "Spray",
        MedForm.OTHER to "Annet"
    )

    private companion object {
        // A4 at 72 points per inch is 595 by 842 points. MARGIN is both the left text x and the
        // top and bottom limit.
        const val PAGE_W = 595   // A4 i punkter, 72 dpi
        const val PAGE_H = 842
        const val MARGIN = 48f
        const val ADHERENCE_WINDOW_DAYS = 30L
    }

    /** Bygger PDF-en og returnerer en delings-chooser for den. */
    suspend fun buildShareIntent(): Intent {
        val file = render()
        return shareIntentFor(file)
    }

    fun shareIntentFor(file: File): Intent {
        // The authority must match the app's declared FileProvider. getUriForFile throws if the
        // file lies outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Medisinoversikt")
            // Without this flag the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, "Del medisinoversikt")
    }

    suspend fun render(): File {
        val db = MedDatabase.get(context)
        val meds = db.medicationDao().getActive()
        val today = LocalDate.now()
        // 30 days × 86,400 s gives 2,592,000 s before now, in epoch millis, as the lower bound for
        // the dose-log query.
        val windowFrom = Instant.now().minusSeconds(ADHERENCE_WINDOW_DAYS * 86400L).toEpochMilli()

        val doc = PdfDocument()
        val titlePaint = paint(18f, bold = true)
        val headPaint = paint(12f, bold = true)
        val bodyPaint = paint(10f)
        val mutedPaint = paint(9f).apply { color = Color.DKGRAY }

        // Page numbers are pages.size + 1, so the first page is 1.
        var page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, doc.pages.size + 1).create())
        var y = MARGIN

        // Avslutter siden og starter en ny hvis det ikke er plass til `needed` punkter til.
        fun newPageIfNeeded(needed: Float) {
            // For example, with y = 785 and a 10pt line plus a 2pt gap, 797 > 842 − 48 = 794, so a
            // new page starts and y resets to the margin.
            if (y + needed > PAGE_H - MARGIN) {
                doc.finishPage(page)
                page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, doc.pages.size + 1).create())
                y = MARGIN
            }
        }

        fun line(text: String, p: Paint, gap: Float = 4f) {
            newPageIfNeeded(p.textSize + gap)
            // y tracks the baseline. It advances by the text size before drawing so glyphs sit
            // below the previous line, then the gap is added.
            y += p.textSize
            page.canvas.drawText(text, MARGIN, y, p)
            y += gap
        }

        line("Medisinoversikt", titlePaint, gap = 6f)
        line("Generert ${today.format(dateFmt)} — Med det samme", mutedPaint, gap = 14f)

        for (m in meds) {
            val doseTimes = db.doseTimeDao().getForMed(m.med.id)
            val cons = ScheduleEngine.dailyConsumption(doseTimes, today)
            val days = ScheduleEngine.daysOfSupply(m.item.stockUnits, cons)
            val adherence = ScheduleEngine.adherencePercent(
                db.doseLogDao().getRange(windowFrom, System.currentTimeMillis()).filter { it.medId == m.med.id }
            )

            // Reserves room so a heading is less likely to sit alone at a page bottom. Later lines
            // still break one by one.
            newPageIfNeeded(80f)
            line(m.displayName, headPaint, gap = 3f)
            val sub = buildString {
                append(formLabels[m.item.form] ?: m.item.form.name)
                if (m.med.withFood) append(" — tas med mat")
                m.item.atcCode?.let { append("  ·  ATC $it") }
            }
            line(sub, mutedPaint, gap = 3f)

            doseTimes.forEach { dt ->
                line("${ScheduleText.amountText(dt.amount, m.item.unit)} kl. ${ScheduleText.describe(dt)}", bodyPaint, gap = 2f)
            }

            val supply = buildString {
                append("Lager: ${ScheduleText.amountText(m.item.stockUnits, m.item.unit)}")
                // days is null when daysOfSupply yields no estimate. toInt truncates, so 12.8
                // prints as 12.
                if (days != null) append(" ≈ ${days.toInt()} dager")
            }
            line(supply, bodyPaint, gap = 2f)

            m.item.rxExpiryEpochDay?.let { epoch ->
                val exp = LocalDate.ofEpochDay(epoch)
                // The refill count is appended only when it is known.
                val refills = m.item.refillsRemaining?.let { ", $it reit igjen" } ?: ""
                line("Resept utløper ${exp.format(dateFmt)}$refills", bodyPaint, gap = 2f)
            }

            if (adherence != null) {
                line("Etterlevelse siste $ADHERENCE_WINDOW_DAYS dager: $adherence %", bodyPaint, gap = 2f)
            }
            if (m.med.notes.isNotBlank()) line("Merknad: ${m.med.notes}", mutedPaint, gap = 2f)
            // This spacing is not checked against the page bottom. The next newPageIfNeeded call
            // absorbs it.
            y += 10f
        }

        if (meds.isEmpty()) line("Ingen aktive medisiner.", bodyPaint)

        // The last page is still open here and must be finished before writeTo.
        doc.finishPage(page)

        val dir = File(context.cacheDir, "summaries").also { it.mkdirs() }
        // The name holds only the date, so rendering again on the same day overwrites the earlier
        // file.
        val file = File(dir, "medisinoversikt-$today.pdf")
        FileOutputStream(file).use { doc.writeTo(it) }
        doc.close()
        return file
    }

    /**
     * Each call builds a new Paint, so callers can change its color, as mutedPaint does, without
     * affecting the others.
     */
    private fun paint(size: Float, bold: Boolean = false) = Paint().apply {
        textSize = size
        isAntiAlias = true
        typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
        color = Color.BLACK
    }
}

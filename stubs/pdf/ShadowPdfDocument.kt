// Stand-in for the host's PDF renderer: Robolectric has no native backend for
// android.graphics.pdf.PdfDocument. This shadow (registered in robolectric.properties) hands out
// pages whose canvas records the text drawn on it, and writeTo writes those lines as a real, plain
// PDF file (Helvetica, WinAnsi). Shapes and images are not recorded.
package no.obmevel.meddetsamme.stubs.pdf

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A canvas that keeps each drawText call. */
class RecordingCanvas : Canvas() {
    class Run(val text: String, val x: Float, val y: Float, val size: Float, val bold: Boolean, val gray: Float)

    val runs = mutableListOf<Run>()

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        val bold = runCatching { paint.typeface?.isBold == true }.getOrDefault(false) || paint.isFakeBoldText
        val c = paint.color
        /**
         * Colour is reduced to the mean of red, green and blue, and alpha is dropped, so blue text
         * comes out as a gray level in the written PDF, whereas the platform renderer keeps the
         * paint's colour.
         */
        val gray = (Color.red(c) + Color.green(c) + Color.blue(c)) / (3f * 255f)
        runs += Run(text, x, y, paint.textSize, bold, gray)
    }
}

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<PdfDocument.PageInfo>()
    private val pageRuns = mutableListOf<List<RecordingCanvas.Run>>()
    private var current: PdfDocument.Page? = null
    private var closed = false

    @Implementation
    protected fun __constructor__() {}

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "Previous page not finished!" }
        val ctor = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        ctor.isAccessible = true
        return ctor.newInstance(RecordingCanvas(), info).also { current = it }
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        // The platform PdfDocument throws once the document is closed, but this stub still lets a
        // page be finished after close.
        check(page === current) { "invalid page" }
        pages += page.info
        pageRuns += (page.canvas as RecordingCanvas).runs.toList()
        current = null
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.toList()

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "Current page not finished!" }
        out.write(pdfBytes())
    }

    @Implementation
    protected fun close() {
        closed = true
    }

    @Implementation
    protected fun finalize() {}

    private fun pdfBytes(): ByteArray {
        val buf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: ByteArray) {
            offsets += buf.size()
            buf.write("${offsets.size} 0 obj\n".toByteArray())
            buf.write(body)
            buf.write("\nendobj\n".toByteArray())
        }
        buf.write("%PDF-1.4\n".toByteArray())
        val n = pages.size
        // Objects: 1 catalog, 2 page tree, 3-4 fonts, then a page and its content for each page.
        val kids = (0 until n).joinToString(" ") { "${5 + 2 * it} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        obj("<< /Type /Pages /Kids [$kids] /Count $n >>".toByteArray())
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".toByteArray())
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>".toByteArray())
        for (i in 0 until n) {
            val info = pages[i]
            val content = ByteArrayOutputStream()
            for (r in pageRuns[i]) {
                val font = if (r.bold) "F2" else "F1"
                content.write("BT %.3f g /%s %.1f Tf %.1f %.1f Td (".format(java.util.Locale.ROOT, r.gray, font, r.size, r.x,
                    info.pageHeight - r.y).toByteArray())
                content.write(escape(r.text))
                content.write(") Tj ET\n".toByteArray())
            }
            val stream = content.toByteArray()
            obj(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents ${6 + 2 * i} 0 R >>").toByteArray())
            obj("<< /Length ${stream.size} >>\nstream\n".toByteArray() + stream + "endstream".toByteArray())
        }
        val xref = buf.size()
        buf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { buf.write("%010d 00000 n \n".format(it).toByteArray()) }
        buf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        return buf.toByteArray()
    }

    private fun escape(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        // Characters that windows-1252 cannot encode become '?', so such text differs from what
        // the platform renderer would draw.
        for (b in text.toByteArray(charset("windows-1252"))) {
            if (b == '('.code.toByte() || b == ')'.code.toByte() || b == '\\'.code.toByte()) out.write('\\'.code)
            out.write(b.toInt())
        }
        return out.toByteArray()
    }
}

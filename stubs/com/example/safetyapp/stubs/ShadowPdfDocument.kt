/*
 * STAND-IN, not app code: a Robolectric shadow of android.graphics.pdf.PdfDocument, which
 * Robolectric 4.18.1 does not implement (startPage throws "document is closed!"). It is registered
 * for every Robolectric run in src/test/resources/robolectric.properties. Each page gets a canvas
 * that records the text drawn on it; writeTo hands the recorded pages to Apache PDFBox, which
 * writes a real PDF with that text at the same positions, so the app's exporter runs unchanged.
 */
package com.example.safetyapp.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {

    /** One line of text as the exporter drew it: baseline position, size and weight. */
    private class DrawnText(val text: String, val x: Float, val y: Float, val size: Float, val bold: Boolean)

    /** Records drawText calls instead of rasterising them. */
    private class RecordingCanvas : Canvas() {
        val texts = mutableListOf<DrawnText>()

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += DrawnText(text, x, y, paint.textSize, paint.typeface?.isBold == true)
        }
    }

    private class RecordedPage(val width: Int, val height: Int, val texts: List<DrawnText>)

    private val finishedPages = mutableListOf<RecordedPage>()
    private var openPage: PdfDocument.Page? = null
    private var closed = false

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(openPage == null) { "current page not finished!" }
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, RecordingCanvas()),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo)
        )
        openPage = page
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        check(page === openPage) { "invalid page" }
        val canvas = page.canvas as RecordingCanvas
        finishedPages += RecordedPage(page.info.pageWidth, page.info.pageHeight, canvas.texts.toList())
        openPage = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(openPage == null) { "current page not finished!" }
        val regular = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
        PDDocument().use { document ->
            for (recorded in finishedPages) {
                val page = PDPage(PDRectangle(recorded.width.toFloat(), recorded.height.toFloat()))
                document.addPage(page)
                PDPageContentStream(document, page).use { content ->
                    for (drawn in recorded.texts) {
                        val font = if (drawn.bold) bold else regular
                        content.beginText()
                        content.setFont(font, drawn.size)
                        // Android's y grows downwards from the top; PDF's grows upwards.
                        content.newLineAtOffset(drawn.x, recorded.height - drawn.y)
                        content.showText(encodable(font, drawn.text))
                        content.endText()
                    }
                }
            }
            document.save(out)
        }
    }

    @Implementation
    protected fun close() {
        closed = true
        openPage = null
    }

    /** Characters that the standard font cannot encode (emoji, dashes outside WinAnsi) become '?'. */
    private fun encodable(font: PDType1Font, text: String): String = buildString {
        text.codePoints().forEach { codePoint ->
            val char = String(Character.toChars(codePoint))
            append(if (runCatching { font.encode(char) }.isSuccess) char else "?")
        }
    }

    private val Typeface.isBold: Boolean get() = style and Typeface.BOLD != 0
}

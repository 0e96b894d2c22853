/*
 * Draws a patient's safety history into a multi-page A4 PDF with Android's PdfDocument, saves it
 * in internal storage and returns a shareable content Uri through FileProvider. In exportPdf,
 * local helper functions share the mutable baseline y, the current page and its canvas.
 * ensureSpace finishes the page and starts a new one when the next block would cross the bottom
 * margin, so drawing must always use the current canvas after that check. The report has a summary
 * of counts, then capped lists of events, medication logs and cognitive checks, with each line
 * truncated. clearExportedReports empties the same reports directory.
 */
package com.example.safetyapp.data.report

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import com.example.safetyapp.data.local.CognitiveCheckEntity
import com.example.safetyapp.data.local.EmergencyEventEntity
import com.example.safetyapp.data.local.MedicationLogEntity
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MedicalReportExporter(private val context: Context) {

    /**
     * SimpleDateFormat keeps internal state. These shared instances must not be used by concurrent
     * exportPdf calls on one exporter.
     */
    private val dateTimeFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))
    private val fileStampFormat = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US)

    fun exportPdf(
        patientName: String,
        events: List<EmergencyEventEntity>,
        medicationLogs: List<MedicationLogEntity>,
        cognitiveChecks: List<CognitiveCheckEntity>
    ): Uri {
        val pdfDocument = PdfDocument()
        val titlePaint = Paint().apply {
            color = android.graphics.Color.rgb(13, 71, 161)
            textSize = 18f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        val headerPaint = Paint().apply {
            color = android.graphics.Color.rgb(21, 101, 192)
            textSize = 13f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        val bodyPaint = Paint().apply {
            color = android.graphics.Color.BLACK
            textSize = 10.5f
            isAntiAlias = true
        }
        val smallPaint = Paint().apply {
            color = android.graphics.Color.DKGRAY
            textSize = 9.5f
            isAntiAlias = true
        }

        // The page size is 595 × 842 points, A4 at 72 points per inch. y is the text baseline, and
        // drawing moves it down the page.
        val pageWidth = 595
        val pageHeight = 842
        val marginX = 40f
        val marginY = 50f
        val marginBottom = 40f
        val lineHeight = 15f

        var pageNumber = 1
        var pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
        var page = pdfDocument.startPage(pageInfo)
        var canvas = page.canvas
        var y = marginY

        // Abre uma nova página quando o espaço restante não comporta o conteúdo
        fun ensureSpace(needed: Float) {
            if (y + needed > pageHeight - marginBottom) {
                pdfDocument.finishPage(page)
                pageNumber++
                pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
                page = pdfDocument.startPage(pageInfo)
                canvas = page.canvas
                y = marginY
            }
        }

        fun drawTitle(text: String) {
            canvas.drawText(text, marginX, y, titlePaint)
            y += 22f
        }

        fun drawHeader(text: String) {
            canvas.drawText(text, marginX, y, headerPaint)
            y += 18f
        }

        // advance sets the space after the line, which lets callers add extra gaps below headings
        // and summary lines.
        fun drawLine(text: String, isSmall: Boolean = false, advance: Float = lineHeight) {
            val paint = if (isSmall) smallPaint else bodyPaint
            canvas.drawText(text, marginX, y, paint)
            y += advance
        }

        // The opening lines skip ensureSpace because the first page starts at y = 50.
        drawTitle("BrochSafetyApp - Relatório de Acompanhamento Médico")
        drawLine("Paciente: $patientName", false, 16f)
        drawLine("Gerado em: ${dateTimeFormat.format(Date())}", true, 24f)

        // The counts cover the full lists, but the sections below show at most 25 or 20 entries,
        // so the totals can be larger than the lines listed.
        val totalFalls = events.count { it.type == "FALL_DETECTED" }
        val totalSos = events.count { it.type.startsWith("SOS_") }
        val totalGeofence = events.count { it.type == "GEOFENCE_EXIT" }
        val totalMedConfirmed = medicationLogs.count { it.status == "CONFIRMED" }
        val totalMedMissed = medicationLogs.count { it.status == "MISSED" }
        val avgCognitive = if (cognitiveChecks.isNotEmpty()) {
            // Each check becomes a percentage, and maxScore is raised to at least 1 so a zero
            // never divides. For example, 7/10 gives 70 and 5/10 gives 50. Their average of 60 is
            // formatted as "60%".
            val percentages = cognitiveChecks.map { (it.score.toDouble() * 100 / it.maxScore.coerceAtLeast(1)) }
            String.format(Locale("pt", "BR"), "%.0f%%", percentages.average())
        } else "Sem registros"

        drawHeader("1. Resumo Geral")
        drawLine("• Acionamentos SOS: $totalSos | Quedas detectadas: $totalFalls | Saídas da cerca: $totalGeofence", false, 16f)
        drawLine("• Medicação: $totalMedConfirmed confirmada(s) / $totalMedMissed não confirmada(s)", false, 16f)
        drawLine("• Média de clareza cognitiva: $avgCognitive (${cognitiveChecks.size} avaliações)", false, 24f)

        // Reserving 40 points keeps a section heading from sitting alone at the foot of a page.
        ensureSpace(40f)
        drawHeader("2. Histórico de Eventos de Segurança e Quedas")
        if (events.isEmpty()) {
            drawLine("Nenhum evento registrado.", true, 16f)
        } else {
            // Only the first 25 events are listed, in the order they were supplied. drawText does
            // not wrap, so each line is cut to 86 characters to stay within the page width.
            events.take(25).forEach { event ->
                ensureSpace(lineHeight + 3f)
                val time = dateTimeFormat.format(Date(event.timestampMillis))
                val text = "[$time] ${event.type} - ${event.details}".take(86)
                drawLine(text, false)
            }
        }
        // This adds a gap before the next section.
        y += 12f

        ensureSpace(40f)
        drawHeader("3. Registro de Medicação")
        if (medicationLogs.isEmpty()) {
            drawLine("Nenhum registro de medicação.", true, 16f)
        } else {
            medicationLogs.take(25).forEach { log ->
                ensureSpace(lineHeight + 3f)
                val time = dateTimeFormat.format(Date(log.actionTimeMillis))
                // Statuses other than the two known ones are printed as stored.
                val status = when(log.status) {
                    "CONFIRMED" -> "CONFIRMADA"
                    "MISSED" -> "NÃO CONFIRMADA"
                    else -> log.status
                }
                val text = "[$time] ${log.medicationName} - $status".take(86)
                drawLine(text, false)
            }
        }
        y += 12f

        ensureSpace(40f)
        drawHeader("4. Acompanhamento Cognitivo e Orientação")
        if (cognitiveChecks.isEmpty()) {
            drawLine("Nenhuma verificação cognitiva realizada.", true, 16f)
        } else {
            // Cognitive checks are capped at 20 lines, and each shows its raw score over its
            // maximum.
            cognitiveChecks.take(20).forEach { check ->
                ensureSpace(lineHeight + 3f)
                val time = dateTimeFormat.format(Date(check.timestampMillis))
                val text = "[$time] Clareza: ${check.score}/${check.maxScore} - ${check.summary}".take(86)
                drawLine(text, false)
            }
        }

        // writeTo needs every page finished, so the last open page is closed here.
        pdfDocument.finishPage(page)

        // Reports go in filesDir/reports. The FileProvider authority used below must be the
        // package name plus ".fileprovider", and this directory must be exposed to it. The file
        // name goes down to the minute, so two exports in the same minute write the same file.
        val dir = File(context.filesDir, "reports")
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, "Relatorio_Medico_SafetyApp_${fileStampFormat.format(Date())}.pdf")
        try {
            FileOutputStream(file).use { pdfDocument.writeTo(it) }
        } finally {
            pdfDocument.close()
        }

        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /**
     * Returns the number of files actually deleted. Subdirectories are skipped, and a missing
     * directory or failed listing counts as zero.
     */
    fun clearExportedReports(): Int {
        val dir = File(context.filesDir, "reports")
        if (!dir.exists()) return 0
        var removed = 0
        dir.listFiles()?.forEach { file ->
            if (file.isFile && file.delete()) removed++
        }
        return removed
    }
}

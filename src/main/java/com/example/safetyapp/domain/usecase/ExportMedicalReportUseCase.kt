/*
 * Makes the repository's PDF report export callable as a function and passes back its nullable
 * Uri.
 */
package com.example.safetyapp.domain.usecase

import android.net.Uri
import com.example.safetyapp.domain.repository.SafetyRepository

class ExportMedicalReportUseCase(private val repository: SafetyRepository) {
    suspend operator fun invoke(): Uri? = repository.exportMedicalReportPdf()
}

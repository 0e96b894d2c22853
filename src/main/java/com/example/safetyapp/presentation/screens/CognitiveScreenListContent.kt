/*
 * Adapts the cognitive check list content to a plain function of LazyListScope, so an instance can
 * be passed wherever a lazy list content lambda is expected. It captures the UI state, the option
 * lists, the four caller-owned selection states, the current weekday, period and year, and a date
 * format when it is built. Each time it is invoked, it hands all of them, together with the scope
 * it receives, to cognitiveScreenItems.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.example.safetyapp.presentation.viewmodel.SafetyUiState
import java.text.SimpleDateFormat

/**
 * All values are fixed when the instance is built, so changed inputs need a new instance; only the
 * MutableState fields reflect later edits, because they are shared references.
 */
internal class CognitiveScreenListContent(
    private val state: SafetyUiState,
    private val dayOptions: List<String>,
    private val periodOptions: List<String>,
    private val yearOptions: List<String>,
    private val wellbeingOptions: List<String>,
    private val onSubmitCognitiveCheck: (Int, Int, String) -> Unit,
    private val selectedDay: MutableState<String?>,
    private val selectedPeriod: MutableState<String?>,
    private val selectedYear: MutableState<String?>,
    private val selectedWellbeing: MutableState<String?>,
    private val currentDayOfWeek: String,
    private val currentPeriod: String,
    private val currentYear: Int,
    private val dateFormat: SimpleDateFormat
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {

        cognitiveScreenItems(
            state = state,
            dayOptions = dayOptions,
            periodOptions = periodOptions,
            yearOptions = yearOptions,
            wellbeingOptions = wellbeingOptions,
            onSubmitCognitiveCheck = onSubmitCognitiveCheck,
            selectedDay = selectedDay,
            selectedPeriod = selectedPeriod,
            selectedYear = selectedYear,
            selectedWellbeing = selectedWellbeing,
            currentDayOfWeek = currentDayOfWeek,
            currentPeriod = currentPeriod,
            currentYear = currentYear,
            dateFormat = dateFormat,
            listScope = listScope
        )
    }

}

/*
 * Renders the daily memory check (Memória): four questions about the weekday, the period of the
 * day, the year and how the person feels, scored out of 3 by CognitiveScreenItem and recorded
 * through onSubmit, followed by the list of earlier checks from uiState.cognitiveChecks. The four
 * selections live in remembered state owned here; the correct answers are read from the device
 * clock on each composition.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.safetyapp.presentation.viewmodel.SafetyUiState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * onSubmit receives the score, the maximum score and a summary of the answers.
 */
@Composable
fun CognitiveScreen(
    uiState: SafetyUiState,
    onSubmit: (Int, Int, String) -> Unit
) {
    val selectedDay = remember { mutableStateOf<String?>(null) }
    val selectedPeriod = remember { mutableStateOf<String?>(null) }
    val selectedYear = remember { mutableStateOf<String?>(null) }
    val selectedWellbeing = remember { mutableStateOf<String?>(null) }
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")) }

    // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), matching the order of dayOptions.
    val calendar = Calendar.getInstance()
    val dayOptions = listOf("Domingo", "Segunda-feira", "Terça-feira", "Quarta-feira", "Quinta-feira", "Sexta-feira", "Sábado")
    val currentDayOfWeek = dayOptions[calendar.get(Calendar.DAY_OF_WEEK) - 1]
    val periodOptions = listOf("Manhã", "Tarde", "Noite")
    val currentPeriod = when (calendar.get(Calendar.HOUR_OF_DAY)) {
        in 5..11 -> "Manhã"
        in 12..17 -> "Tarde"
        else -> "Noite"
    }
    val currentYear = calendar.get(Calendar.YEAR)
    val yearOptions = listOf(currentYear - 2, currentYear - 1, currentYear, currentYear + 1).map { it.toString() }
    val wellbeingOptions = listOf("Bem", "Cansado(a)", "Triste", "Confuso(a)", "Com dor")

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = CognitiveScreenListContent(
            state = uiState,
            dayOptions = dayOptions,
            periodOptions = periodOptions,
            yearOptions = yearOptions,
            wellbeingOptions = wellbeingOptions,
            onSubmitCognitiveCheck = onSubmit,
            selectedDay = selectedDay,
            selectedPeriod = selectedPeriod,
            selectedYear = selectedYear,
            selectedWellbeing = selectedWellbeing,
            currentDayOfWeek = currentDayOfWeek,
            currentPeriod = currentPeriod,
            currentYear = currentYear,
            dateFormat = dateFormat
        )
    )
}

/**
 * Adds the title, the question card and the history of earlier checks to the list.
 */
internal fun cognitiveScreenItems(
    state: SafetyUiState,
    dayOptions: List<String>,
    periodOptions: List<String>,
    yearOptions: List<String>,
    wellbeingOptions: List<String>,
    onSubmitCognitiveCheck: (Int, Int, String) -> Unit,
    selectedDay: MutableState<String?>,
    selectedPeriod: MutableState<String?>,
    selectedYear: MutableState<String?>,
    selectedWellbeing: MutableState<String?>,
    currentDayOfWeek: String,
    currentPeriod: String,
    currentYear: Int,
    dateFormat: SimpleDateFormat,
    listScope: LazyListScope
) {
    listScope.item {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Memória (Check-in Diário)", style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
            Text(
                "Responda com calma. As respostas ficam salvas para a família e o médico.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
    listScope.item {
        CognitiveScreenItem(
            dayOptions, periodOptions, yearOptions, wellbeingOptions, onSubmitCognitiveCheck,
            selectedDay, selectedPeriod, selectedYear, selectedWellbeing,
            currentDayOfWeek, currentPeriod, currentYear
        )(this)
    }
    listScope.item {
        Text("Avaliações anteriores", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
    }
    if (state.cognitiveChecks.isEmpty()) {
        listScope.item {
            Text("Nenhuma avaliação registrada ainda.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    } else {
        listScope.items(state.cognitiveChecks, key = { it.id }) { record ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "Acertos: ${record.score}/${record.maxScore} • ${dateFormat.format(Date(record.timestampMillis))}",
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                    )
                    Text(record.summary, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/**
 * The options as rows of two buttons; the selected option is filled, the others outlined. A tap
 * only reports the option, so the highlight moves once the caller stores it.
 */
@Composable
internal fun FlowRowSimple(
    items: List<String>,
    selected: String?,
    onSelect: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items.chunked(2).forEach { rowItems ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                rowItems.forEach { option ->
                    if (option == selected) {
                        Button(onClick = { onSelect(option) }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp)) {
                            Text(option, textAlign = TextAlign.Center)
                        }
                    } else {
                        OutlinedButton(onClick = { onSelect(option) }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp)) {
                            Text(option, textAlign = TextAlign.Center)
                        }
                    }
                }
                // An odd last row keeps its single button at half width, aligned with the rows
                // above.
                if (rowItems.size == 1) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

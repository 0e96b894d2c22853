/*
 * Renders one card that asks four questions about orientation and wellbeing and turns the answers
 * into a score. Each question's options go through FlowRowSimple, whose callback writes into a
 * MutableState owned by the caller. The same states drive both the highlighted choice and whether
 * the button is enabled. Pressing the button scores the three time questions and reports the
 * result through onSubmitCognitiveCheck, then clears all four selections.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Classe para representar o conteúdo de um item na LazyList, encapsulando a lógica de UI e interações
internal class CognitiveScreenItem(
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
    private val currentYear: Int
) {
    /**
     * Declared as an operator so an instance can be called like a composable, item(scope), from
     * inside a lazy list item.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = "1. Que dia da semana é hoje?", style = MaterialTheme.typography.titleMedium)
                // Reading selectedDay.value here subscribes this composition to it. A tap that
                // stores the chosen option recomposes the row with the new highlight and
                // re-evaluates allSelected.
                FlowRowSimple(items = dayOptions, selected = selectedDay.value) { selectedDay.value = it }

                Text(text = "2. Qual o período do dia agora?", style = MaterialTheme.typography.titleMedium)
                FlowRowSimple(items = periodOptions, selected = selectedPeriod.value) { selectedPeriod.value = it }

                Text(text = "3. Em que ano estamos?", style = MaterialTheme.typography.titleMedium)
                FlowRowSimple(items = yearOptions, selected = selectedYear.value) { selectedYear.value = it }

                Text(text = "4. Como você está se sentindo hoje?", style = MaterialTheme.typography.titleMedium)
                // Wellbeing is optional: it is left out of allSelected and does not affect the
                // score.
                FlowRowSimple(items = wellbeingOptions, selected = selectedWellbeing.value) { selectedWellbeing.value = it }

                // Adds 6 dp on top of the column's 12 dp spacing before the button.
                Spacer(Modifier.height(6.dp))

                val allSelected = selectedDay.value != null && selectedPeriod.value != null && selectedYear.value != null

                // Scoring uses exact string equality, so option texts must match currentDayOfWeek
                // and currentPeriod character for character, and the chosen year must equal
                // currentYear.toString(). For example, a correct day and year with a wrong period
                // give a score of 2 out of a max of 3. A null wellbeing appears as "Não informado"
                // in the summary. Selections are cleared only after the callback returns, which
                // empties the form and disables the button.
                Button(
                    onClick = {
                        // Contagem simples: pontua corretamente cada resposta temporal
                        var score = 0
                        if (selectedDay.value == currentDayOfWeek) score++
                        if (selectedPeriod.value == currentPeriod) score++
                        if (selectedYear.value == currentYear.toString()) score++
                        val max = 3
                        val summary = "Sentimento: ${selectedWellbeing.value ?: "Não informado"} | Respostas: ${selectedDay.value}, ${selectedPeriod.value}, ${selectedYear.value}"
                        onSubmitCognitiveCheck(score, max, summary)
                        // Reset campos
                        selectedDay.value = null
                        selectedPeriod.value = null
                        selectedYear.value = null
                        selectedWellbeing.value = null
                    },
                    enabled = allSelected,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                ) {
                    Text(text = "Registrar Avaliação", style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }

}

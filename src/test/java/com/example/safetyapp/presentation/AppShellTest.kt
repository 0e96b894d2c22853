/*
 * The app as a person uses it, from MainActivity: the licence gate's refusals, copy ID and logout;
 * the shell's seven tabs and the home dashboard; adding a medication, a contact and a cognitive
 * check through their screens; the family panel's PIN and fall toggle; the fall overlay run by "simulate fall";
 * the manual read aloud. Licensed tries begin behind the gate: the licence is saved directly.
 */
package com.example.safetyapp.presentation

import android.content.ClipboardManager
import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.safetyapp.FallDetectionService
import com.example.safetyapp.MainActivity
import com.example.safetyapp.SafetyApplication
import com.example.safetyapp.data.emergency.FallAlertBus
import com.example.safetyapp.data.repository.freshApp
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The qualifiers give a 411 × 891 dp screen, so the shell's layout and scrolling behave as on a
 * phone.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The getter looks the application up again on every use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<SafetyApplication>()

    private fun saveLicence() {
        app.preferences.saveAccessLicense(phase = 1, label = "Licença de teste", code = "000000")
        // Saving the licence replaces the gate with the shell. Waiting for the "Início" tab makes
        // sure the shell is shown before any click.
        waitForText("Início")
    }

    @Before
    fun startClean() {
        freshApp()
        // FallAlertBus is shared across tests, so any pending fall alert from a previous test is
        // cancelled.
        FallAlertBus.cancelAlert()
    }

    /**
     * Counts matching nodes instead of asserting on one, so the wait neither fails on zero matches
     * nor on duplicates.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls the open screen to the node first, so a click lands on it. */
    private fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        if (compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isEmpty()) {
            // Scrolls the last scrollable container until a node with the text is composed.
            compose.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText(text, substring = substring))
        }
        return compose.onNodeWithText(text, substring = substring).performScrollTo()
    }

    /**
     * Matches a field by its label text together with the set-text action, so a label shown
     * elsewhere is not picked.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun openTab(label: String) {
        // When a tab label also appears elsewhere on screen, the last matching node is clicked.
        compose.onAllNodesWithText(label).onLast().performClick()
        compose.waitForIdle()
    }

    private fun unlockFamilyPanel() {
        openTab("Família")
        // 1234 unlocks the panel. The wrong-PIN test shows that 9999 does not.
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.onNodeWithText("Desbloquear com PIN").performClick()
        waitForText("Painel da Família")
        letStatusPass()
    }

    /** Status messages show one after another at the bottom, over what is behind them, as for a person. */
    private fun letStatusPass() = compose.mainClock.advanceTimeBy(10_000)

    @Test
    fun licenceGateRefusesShortAndWrongCodes_copiesId_andLogoutClosesShell() {
        val deviceId = app.preferences.state.value.deviceId
        val code = compose.onNode(hasSetTextAction())
        // Three digits are rejected before any check, with the six-digit message.
        code.performTextInput("123")
        compose.onNodeWithText("LIBERAR ACESSO").performScrollTo().performClick()
        compose.onNodeWithText("Digite os 6 números da senha de ativação.").assertExists()
        code.performTextClearance()
        code.performTextInput("000000")
        // Six digits that are not valid for this device ID give the "Senha inválida" message, and
        // the licence stays off.
        compose.onNodeWithText("LIBERAR ACESSO").performClick()
        compose.onNodeWithText("Senha inválida para o ID $deviceId. Confira", substring = true).assertExists()
        assertFalse(app.preferences.state.value.isAccessLicensed())

        compose.onNodeWithText("Copiar ID do Aparelho").performScrollTo().performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied clip holds exactly the device ID.
        assertEquals(deviceId, clipboard.primaryClip!!.getItemAt(0).text.toString())

        saveLicence()
        unlockFamilyPanel()
        // Logout lives in the unlocked family panel. It brings back the gate and revokes the
        // licence.
        node("Sair da Licença (Logout)").performClick()
        waitForText("LIBERAR ACESSO")
        assertFalse(app.preferences.state.value.isAccessLicensed())
    }

    @Test
    fun homeDashboardAndEachTabOpenTheirScreens() {
        saveLicence()
        val deviceId = app.preferences.state.value.deviceId
        compose.onNodeWithText("Olá, Usuário").assertExists()
        compose.onNodeWithText("ID $deviceId", substring = true).assertExists()
        compose.onNodeWithText("ATIVO").assertExists()
        compose.onNodeWithText("PEDIR AJUDA AGORA").assertExists()
        // The empty-medication text only appears after the medication list has loaded.
        waitForText("Nenhum remédio cadastrado ainda.")

        // Each tab label maps to a text found only on its own screen.
        mapOf(
            "Família" to "Acesso Restrito aos Familiares",
            "Memória" to "1. Que dia da semana é hoje?",
            "Manual" to "Ouvir Resumo Geral",
            "Remédios" to "Adicionar Remédio",
            "Cerca" to "Definir Minha Localização Atual Como Segura",
            "Rádio" to "Rádio Familiar Instantâneo",
            "Início" to "CENTRAL DE EMERGÊNCIA SOS"
        ).forEach { (tab, text) ->
            openTab(tab)
            waitForText(text)
        }
    }

    @Test
    fun medicationContactAndCognitiveCheckAddedThroughScreensAreListed() {
        saveLicence()
        openTab("Remédios")
        field("Nome do remédio").performTextInput("Losartana")
        field("Dose (ex: 1 comprimido)").performTextInput("50 mg")
        field("Horário (HH:MM)").performTextInput("08:30")
        compose.onNodeWithText("Salvar Remédio e Alarme").performScrollTo().performClick()
        // Waits on the database itself, because saving happens off the UI thread.
        compose.waitUntil(10_000) { runBlocking { app.database.safetyDao().getActiveMedicationsOnce() }.isNotEmpty() }
        node("Losartana (50 mg)").assertExists()
        // The first dose log shares id 1 with the medication: both lists must still key apart.
        node("Já Tomei").performClick()
        waitForText("— Losartana (50 mg): Confirmado", substring = true)

        unlockFamilyPanel()
        node("Adicionar Contato Familiar")
        field("Nome").performTextInput("Maria")
        field("Telefone").performTextInput("66999998888")
        // The last match is the button. The first is the section heading that node() scrolled to.
        compose.onAllNodesWithText("Adicionar Contato Familiar").onLast().performClick()
        compose.waitUntil(10_000) {
            // The new contact is only counted once "Maria" appears outside the input field, that
            // is, in the list.
            compose.onAllNodes(hasText("Maria", substring = true) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
        }
        letStatusPass()

        openTab("Memória")
        val year = Calendar.getInstance().get(Calendar.YEAR).toString()
        // Answers are the current year plus fixed choices. "Registrar Avaliação" then shows the
        // score.
        listOf("Domingo", "Manhã", year, "Bem").forEach { node(it).performClick() }
        node("Registrar Avaliação").performClick()
        node("Acertos:", substring = true).assertExists()
    }

    @Test
    fun familyPanelRefusesWrongPin_fallToggleStopsService_andSimulatedFallOverlayCancels() {
        saveLicence()
        openTab("Família")
        // A wrong PIN leaves the panel locked. The field is cleared before the right PIN is typed.
        compose.onNode(hasSetTextAction()).performTextInput("9999")
        compose.onNodeWithText("Desbloquear com PIN").performClick()
        compose.onNodeWithText("Painel da Família").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.onNodeWithText("Desbloquear com PIN").performClick()
        waitForText("Painel da Família")
        letStatusPass()

        // The first switch of the settings is "Detecção automática de queda".
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitUntil(5_000) { !app.preferences.state.value.fallDetectionEnabled }
        // Switching fall detection off stops FallDetectionService, as the shadow's stopped-service
        // record shows.
        assertEquals(FallDetectionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        node("Simular Queda (Teste)").performClick()
        waitForText("QUEDA DETECTADA!")
        compose.onNodeWithText("ESTOU BEM (CANCELAR)").performClick()
        // Cancelling clears the bus's pending alert, which removes the overlay.
        compose.waitUntil(5_000) { FallAlertBus.pendingFallAlert.value == null }
        compose.onNodeWithText("QUEDA DETECTADA!").assertDoesNotExist()
    }

    @Test
    fun manualReadsGuideAloudAndStops() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        ShadowTextToSpeech.addLanguageAvailability(Locale("pt", "BR"))
        // The synthesiser is reported ready before the licence is saved and the Manual tab is
        // opened.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        saveLicence()
        openTab("Manual")
        compose.onNodeWithText("Ouvir Resumo Geral").performClick()
        compose.waitForIdle()
        // orEmpty() turns a missing spoken text into a blank string, so the assertion fails
        // instead of throwing.
        assertTrue(shadowOf(tts).lastSpokenText.orEmpty().isNotBlank())
        compose.onNodeWithText("Silenciar").performClick()
        assertTrue(shadowOf(tts).isStopped)
    }
}

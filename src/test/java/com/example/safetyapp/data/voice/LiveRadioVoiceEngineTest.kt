/*
 * Radio & voice (job 16) through the app's LiveRadioVoiceEngine: a reassurance phrase spoken by the
 * speech synthesiser and stopped; live radio: one engine transmits microphone audio (a non-silent
 * AudioRecord source) to the group (127.0.0.1 in tests), the app's engine listening hears it.
 */
package com.example.safetyapp.data.voice

import android.Manifest
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.safetyapp.SafetyApplication
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Uses the application's own engine, plus a second engine created in the test for the sending
 * side.
 */
@RunWith(AndroidJUnit4::class)
class LiveRadioVoiceEngineTest {
    private val app = ApplicationProvider.getApplicationContext<SafetyApplication>()

    /**
     * Polls every 20 ms for up to 10 s. The last state is returned even on timeout so the caller's
     * assertion reports the failure.
     */
    private fun awaitState(engine: LiveRadioVoiceEngine, test: (RadioVoiceState) -> Boolean): RadioVoiceState {
        val end = System.currentTimeMillis() + 10_000
        while (!test(engine.state.value) && System.currentTimeMillis() < end) Thread.sleep(20)
        return engine.state.value
    }

    @Test
    fun reassurancePhraseIsSpokenAndStopped() {
        val engine = app.radioVoiceEngine
        // Before the synthesiser reports ready, the engine refuses and starts it again.
        assertFalse(engine.speakReassuranceNow("Fique calma, estou chegando"))
        // The refusal above started the synthesiser again, so the latest TextToSpeech instance is
        // the one the engine now uses.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // pt-BR is made available before onInit reports success.
        ShadowTextToSpeech.addLanguageAvailability(Locale("pt", "BR"))
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        assertTrue(engine.speakReassuranceNow("Fique calma, estou chegando"))
        assertEquals("Fique calma, estou chegando", tts.lastSpokenText)
        assertTrue(engine.state.value.isSpeakingTts)
        // Stopping reaches the synthesiser and clears isSpeakingTts in the engine's state.
        engine.stopSpeaking()
        assertTrue(tts.isStopped)
        assertFalse(engine.state.value.isSpeakingTts)
    }

    @Test
    fun transmittedMicrophoneAudioIsHeardByListeningEngine() {
        // The microphone permission must be granted before the sender opens its AudioRecord.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Microphone: 16-bit samples of 0x2000, one 40 ms frame per read.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Sleeping 40 ms per read paces the source like a real microphone. Each byte pair, low
            // byte 0 and high byte 0x20, forms one little-endian sample of 0x2000.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(40)
                for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = if (i % 2 == 0) 0 else 0x20
                return sizeInBytes
            }
        })
        // The listener is the app's engine and the sender is a separate instance in the same
        // process. Both use the test group address.
        val listener = app.radioVoiceEngine
        val sender = LiveRadioVoiceEngine(app)

        listener.setRadioListening(true)
        // Listening is confirmed as active before the sender starts.
        assertTrue(awaitState(listener) { it.isListening }.isListening)
        assertTrue(sender.startLiveTransmit())
        assertTrue(awaitState(sender) { it.isTransmitting }.isTransmitting)
        val heard = awaitState(listener) { it.isReceivingAudio }
        assertTrue(heard.isReceivingAudio)
        // The level must rise above 0.5 while the constant non-zero samples arrive.
        assertTrue(heard.audioLevel > 0.5f)

        sender.stopLiveTransmit()
        // Stopping is asynchronous, so the sender's state is polled until isTransmitting clears.
        assertFalse(awaitState(sender) { !it.isTransmitting }.isTransmitting)
        listener.setRadioListening(false)
        // Turning listening off clears both the listening flag and the receiving flag at once,
        // without waiting.
        assertFalse(listener.state.value.isListening || listener.state.value.isReceivingAudio)
    }
}

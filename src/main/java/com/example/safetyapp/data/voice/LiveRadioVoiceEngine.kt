/*
 * Sends and plays live 16 kHz mono 16-bit PCM voice over UDP on the local network, and speaks
 * typed messages aloud with text-to-speech, without writing any audio to disk. A listening
 * coroutine and a transmitting coroutine run on their own in one IO scope, and each owns its
 * socket and audio device until its finally block. Every datagram starts with an 8-byte sender
 * token, followed by PCM, so a device can drop its own packets. The speech, listening and transmit
 * paths all report progress by copying one shared state flow. The Wi-Fi multicast lock is taken by
 * the listener and given back when it ends.
 */
package com.example.safetyapp.data.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.net.wifi.WifiManager
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds at most one listening job and one transmitting job, because each start method returns
 * early while its job is still active.
 */
class LiveRadioVoiceEngine(
    private val context: Context
) {
    /**
     * Services, the permission check and the speech engine all use the application context, which
     * lives as long as the process.
     */
    private val appContext = context.applicationContext
    /**
     * The SupervisorJob means a failure in one launched coroutine does not cancel the scope or the
     * other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A random 64-bit value for each engine instance: it is written as the first 8 bytes of every
     * packet sent and compared on receive to skip our own echo.
     */
    private val deviceToken = UUID.randomUUID().mostSignificantBits

    private var tts: TextToSpeech? = null
    /**
     * Written from the speech engine's init callback and read by speakReassuranceNow on the
     * caller's thread.
     */
    @Volatile
    private var ttsReady = false

    /**
     * Created once, on first use, and reused by every later listener.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    private var listenerJob: Job? = null
    private var transmitJob: Job? = null

    private val _state = MutableStateFlow(RadioVoiceState())
    val state: StateFlow<RadioVoiceState> = _state.asStateFlow()

    init {
        initTts()
    }

    private fun initTts() {
        // A speech engine that never became ready is released before a new one is made.
        runCatching { tts?.shutdown() }
        runCatching {
            tts = TextToSpeech(appContext) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // Only the missing-data and not-supported results mark the engine unusable;
                    // any other language result counts as ready.
                    val result = tts?.setLanguage(Locale("pt", "BR"))
                    tts?.setSpeechRate(0.92f)
                    tts?.setPitch(1.0f)
                    ttsReady = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED
                }
            }
        }
    }

    /** Fala a mensagem diretamente nos alto-falantes via voz digital (sem salvar em disco). */
    fun speakReassuranceNow(message: String): Boolean {
        val text = message.trim()
        if (text.isEmpty()) return false
        ensureSpeakerphoneBoost()
        val engine = tts
        // When the engine is not ready, a fresh one is started and the caller gets false, so the
        // user has to try again once the callback has run.
        if (engine == null || !ttsReady) {
            initTts()
            _state.update { it.copy(statusDetail = "Inicializando sintetizador de voz — toque novamente.") }
            return false
        }
        _state.update { it.copy(isSpeakingTts = true, statusDetail = "Transmitindo voz tranquilizadora ao vivo...") }
        val utteranceId = "reassurance_${System.currentTimeMillis()}"
        // QUEUE_FLUSH drops any utterance still playing, so a new message replaces the old one.
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
        scope.launch {
            // No completion callback is used; the end of speech is estimated at 68 ms per
            // character, kept between 1.8 s and 10 s. For example, 50 characters give 3400 ms, 10
            // characters give 680, raised to 1800, and 200 give 13600, cut to 10000.
            val delayMs = (text.length * 68L).coerceIn(1800L, 10000L)
            delay(delayMs)
            _state.update {
                it.copy(
                    isSpeakingTts = false,
                    statusDetail = if (it.isListening) "Rádio escutando canal ao vivo (sem arquivo)" else "Mensagem tranquilizadora emitida com sucesso"
                )
            }
        }
        return true
    }

    /**
     * The delayed reset launched by speakReassuranceNow still runs later and rewrites
     * statusDetail.
     */
    fun stopSpeaking() {
        runCatching { tts?.stop() }
        _state.update { it.copy(isSpeakingTts = false) }
    }

    /** Liga ou desliga a recepção dos áudios UDP multicast pelos alto-falantes. */
    fun setRadioListening(enable: Boolean) {
        if (enable) {
            startListening()
        } else {
            stopListening()
        }
    }

    private fun startListening() {
        // A second enable while the listener is running does nothing.
        if (listenerJob?.isActive == true) return
        listenerJob = scope.launch {
            var socket: MulticastSocket? = null
            var track: AudioTrack? = null
            try {
                acquireMulticastLock()
                val group = InetAddress.getByName(radioGroupAddress())
                // Creating the socket unbound lets reuseAddress be set before bind, which takes
                // the port on every local address. The group is joined only for a multicast
                // address, so a unicast override just listens on the port.
                socket = MulticastSocket(null).apply {
                    reuseAddress = true
                    bind(InetSocketAddress(MULTICAST_PORT))
                    if (group.isMulticastAddress) joinGroup(group)
                    // The timeout wakes receive every 1.5 s, so the loop can check isActive and
                    // clear the receiving flag.
                    soTimeout = 1500
                }

                val minBuf = AudioTrack.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(minBuf.coerceAtLeast(FRAME_BYTES * 2))
                    .build()

                ensureSpeakerphoneBoost()
                track.play()
                _state.update {
                    it.copy(
                        isListening = true,
                        statusDetail = "Canal de rádio aberto • Voz ao vivo ativa (0 arquivos salvos)"
                    )
                }

                // One buffer is reused for every packet; packet.length tells how many bytes are
                // valid, and anything longer than header plus one frame is cut off.
                val packetBuf = ByteArray(HEADER_BYTES + FRAME_BYTES)
                while (isActive) {
                    try {
                        val packet = DatagramPacket(packetBuf, packetBuf.size)
                        socket.receive(packet)
                        if (packet.length <= HEADER_BYTES) continue
                        // Reads a big-endian long from the first 8 bytes, which matches the
                        // ByteBuffer.putLong written by the transmitter.
                        val senderToken = ByteBuffer.wrap(packetBuf, 0, HEADER_BYTES).long
                        // Ignora a nossa própria transmissão (eco local).
                        if (senderToken == deviceToken) continue

                        val payloadLen = packet.length - HEADER_BYTES
                        track.write(packetBuf, HEADER_BYTES, payloadLen)

                        val level = computePcmLevel(packetBuf, HEADER_BYTES, payloadLen)
                        _state.update {
                            it.copy(
                                isReceivingAudio = true,
                                audioLevel = level,
                                statusDetail = "Recebendo voz do familiar ao vivo!"
                            )
                        }
                    } catch (_: SocketTimeoutException) {
                        // Runs only after 1.5 s with no packet, and clears the receiving flags
                        // just once; otherwise it returns the same state, so nothing new is
                        // emitted.
                        _state.update {
                            if (it.isReceivingAudio) {
                                it.copy(
                                    isReceivingAudio = false,
                                    audioLevel = 0f,
                                    statusDetail = "Canal de rádio aberto • Aguardando transmissão ao vivo"
                                )
                            } else it
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure in setup or in the loop, other than a timeout, ends this listener
                // and marks the radio as unavailable.
                Log.w(TAG, "Erro no receptor de rádio ao vivo: ${e.message}")
                _state.update {
                    it.copy(
                        isListening = false,
                        isReceivingAudio = false,
                        audioLevel = 0f,
                        statusDetail = "Rádio em rede local indisponível — use o Canal de Urgência Viva-Voz."
                    )
                }
            } finally {
                runCatching {
                    track?.stop()
                    track?.release()
                }
                runCatching { socket?.close() }
                // A listener started again after this one was stopped holds the same lock: it keeps
                // it.
                if (listenerJob?.isActive != true || listenerJob === coroutineContext[Job]) releaseMulticastLock()
            }
        }
    }

    private fun stopListening() {
        // Cancel only asks the loop to stop: it exits at the next isActive check, after a receive
        // returns or times out, and then cleans up in finally. The state is updated here at once.
        listenerJob?.cancel()
        listenerJob = null
        _state.update {
            it.copy(
                isListening = false,
                isReceivingAudio = false,
                audioLevel = if (it.isTransmitting) it.audioLevel else 0f,
                statusDetail = "Escuta do rádio pausada"
            )
        }
    }

    /** Inicia a transmissão da voz ao vivo para a rede local (sem gravar arquivos). */
    fun startLiveTransmit(): Boolean {
        val hasMic = ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // The microphone permission is checked before any job starts; without it, no coroutine is
        // launched.
        if (!hasMic) {
            _state.update { it.copy(statusDetail = "Permissão de microfone necessária para falar no rádio.") }
            return false
        }
        // An active transmission counts as success without starting a second one.
        if (transmitJob?.isActive == true) return true

        transmitJob = scope.launch {
            var recorder: AudioRecord? = null
            var socket: DatagramSocket? = null
            try {
                val minBuf = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                ).coerceAtLeast(FRAME_BYTES * 2)

                recorder = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBuf
                )
                // When the recorder cannot be set up, the return still runs the finally block, and
                // because isTransmitting is still false this message is kept.
                if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                    _state.update { it.copy(statusDetail = "Microfone ocupado. Tente novamente.") }
                    return@launch
                }

                // An unbound socket that only sends, from a port picked by the system, to the
                // group address and MULTICAST_PORT.
                socket = DatagramSocket()
                val group = InetAddress.getByName(radioGroupAddress())
                val header = ByteBuffer.allocate(HEADER_BYTES).putLong(deviceToken).array()
                val buf = ByteArray(FRAME_BYTES)
                val packetBuf = ByteArray(HEADER_BYTES + FRAME_BYTES)
                // The header is copied only once; each pass of the loop overwrites just the
                // payload after it.
                System.arraycopy(header, 0, packetBuf, 0, HEADER_BYTES)

                recorder.startRecording()
                _state.update {
                    it.copy(isTransmitting = true, statusDetail = "NO AR • Transmitindo sua voz ao vivo (sem gravação)")
                }
                while (isActive) {
                    // Zero or negative results (error codes) are skipped and the loop reads again.
                    val read = recorder.read(buf, 0, buf.size)
                    if (read > 0) {
                        System.arraycopy(buf, 0, packetBuf, HEADER_BYTES, read)
                        val packet = DatagramPacket(packetBuf, read + HEADER_BYTES, group, MULTICAST_PORT)
                        // A failed send is dropped for that packet only, so a short network error
                        // does not end the transmission.
                        runCatching { socket.send(packet) }
                        val level = computePcmLevel(buf, 0, read)
                        _state.update { it.copy(audioLevel = level) }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Erro na transmissão do rádio: ${e.message}")
                _state.update {
                    it.copy(
                        isTransmitting = false,
                        audioLevel = 0f,
                        statusDetail = "Falha na transmissão ao vivo: verifique Wi-Fi ou use Ligação Viva-Voz."
                    )
                }
            } finally {
                // stop throws on a recorder that never started, so release runs on its own.
                runCatching { recorder?.stop() }
                runCatching { recorder?.release() }
                runCatching { socket?.close() }
                _state.update {
                    // A busy microphone or a failure keeps its own message; only a transmission on
                    // air ends here.
                    if (!it.isTransmitting) it.copy(audioLevel = 0f) else it.copy(
                        isTransmitting = false,
                        audioLevel = 0f,
                        statusDetail = if (it.isListening) "Canal de rádio aberto • Voz ao vivo ativa (0 arquivos salvos)" else "Transmissão finalizada (nenhum arquivo salvo)"
                    )
                }
            }
        }
        return true
    }

    /**
     * The loop sees the cancel at its isActive check after the current read, and its finally block
     * then resets the state.
     */
    fun stopLiveTransmit() {
        transmitJob?.cancel()
        transmitJob = null
    }

    /** Força o roteamento para o alto-falante do aparelho. */
    private fun ensureSpeakerphoneBoost() {
        runCatching {
            val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Failures are ignored here: audio still plays through whatever route is active.
            audioManager.isSpeakerphoneOn = true
        }
    }

    private fun acquireMulticastLock() {
        runCatching {
            val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (multicastLock == null) {
                // A lock that is not reference counted is freed by one release, however many times
                // it was acquired. If there is no WifiManager, the lock stays null and listening
                // goes on without it.
                multicastLock = wifiManager?.createMulticastLock("safetyapp_radio_lock")?.apply {
                    setReferenceCounted(false)
                }
            }
            // The isHeld check avoids acquiring a lock that is already held.
            if (multicastLock?.isHeld == false) {
                multicastLock?.acquire()
            }
        }
    }

    private fun releaseMulticastLock() {
        runCatching {
            if (multicastLock?.isHeld == true) {
                multicastLock?.release()
            }
        }
    }

    /** Calcula o nível médio absoluto normalizado (0..1) de um frame PCM 16-bit little-endian. */
    private fun computePcmLevel(data: ByteArray, offset: Int, length: Int): Float {
        // Fewer than 2 bytes hold no whole sample.
        if (length < 2) return 0f
        var sumAbs = 0L
        var count = 0
        var i = offset
        // A trailing odd byte is skipped.
        while (i + 1 < offset + length) {
            // The low byte is masked to unsigned and the high byte keeps its sign. For example,
            // bytes 0x18, 0xFC give 0xFC18, which is -1000, with absolute value 1000.
            val sample = ((data[i + 1].toInt() shl 8) or (data[i].toInt() and 0xFF)).toShort()
            sumAbs += kotlin.math.abs(sample.toInt())
            count++
            i += 2
        }
        if (count == 0) return 0f
        val avg = sumAbs.toFloat() / count
        // The mean absolute sample is scaled so 8000 maps to full level: an average of 4000 gives
        // 0.5, and 12000 is clamped to 1.
        return (avg / 8000f).coerceIn(0f, 1f)
    }

    companion object {
        private const val TAG = "LiveRadioVoiceEngine"
        private const val MULTICAST_GROUP = "239.255.42.99"
        /**
         * The same port is used for the listener's bind and the transmitter's destination.
         */
        private const val MULTICAST_PORT = 48999
        /**
         * The sender and the listener must use the same rate and format, because packets carry raw
         * PCM with no format header.
         */
        private const val SAMPLE_RATE = 16000
        private const val FRAME_BYTES = 1280 // 40 ms de áudio PCM 16-bit mono @16kHz
        /**
         * The size of the Long sender token placed in front of each frame.
         */
        private const val HEADER_BYTES = 8

        // Lido a cada uso: a propriedade JVM safetyapp.radio.group substitui o grupo multicast fixo
        // (ex.: 127.0.0.1 para ouvir outro motor na mesma máquina); sem ela, o grupo fica o mesmo.
        private fun radioGroupAddress(): String = System.getProperty("safetyapp.radio.group", MULTICAST_GROUP)
    }
}

/*
 * An immutable radio voice snapshot. Since every field has a default, RadioVoiceState() is idle.
 */
package com.example.safetyapp.data.voice

data class RadioVoiceState(
    val isListening: Boolean = false,
    val isTransmitting: Boolean = false,
    val isReceivingAudio: Boolean = false,
    val isSpeakingTts: Boolean = false,
    val audioLevel: Float = 0f,
    val channelCode: String = "CANAL-FAMILIA-01",
    val statusDetail: String = "Canal de rádio pronto (sem gravação em arquivo)"
)

/*
 * Builds one scrolling live-voice screen with three cards: a push-to-talk radio panel,
 * urgent-contact buttons, and spoken reassurance messages. Every radio flag is read from
 * uiState.radioState and every action is handed up through the callbacks, so the screen itself
 * holds only the typed custom message and the microphone permission launcher. Tapping the central
 * circle stops a transmission in progress, or starts one once RECORD_AUDIO is granted, asking for
 * the permission first when it is missing. The pulse ring grows with the reported audio level, and
 * the badge, colours, icon and labels all switch on isTransmitting, isListening and
 * isReceivingAudio.
 */
package com.example.safetyapp.presentation.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.safetyapp.presentation.ui.components.Badge3D
import com.example.safetyapp.presentation.ui.components.Button3D
import com.example.safetyapp.presentation.ui.components.Card3D
import com.example.safetyapp.presentation.ui.components.OrbIcon3D
import com.example.safetyapp.presentation.ui.theme.EmergencyRed
import com.example.safetyapp.presentation.ui.theme.EmergencyRedBright
import com.example.safetyapp.presentation.ui.theme.EmergencyRedDeep
import com.example.safetyapp.presentation.ui.theme.RadioCyanBright
import com.example.safetyapp.presentation.ui.theme.RadioCyanDeep
import com.example.safetyapp.presentation.ui.theme.SafeGreen
import com.example.safetyapp.presentation.ui.theme.SafeGreenBright
import com.example.safetyapp.presentation.ui.theme.SafeGreenDeep
import com.example.safetyapp.presentation.ui.theme.TrustBlue
import com.example.safetyapp.presentation.ui.theme.TrustBlueDeep
import com.example.safetyapp.presentation.ui.theme.TrustBlueLight
import com.example.safetyapp.presentation.viewmodel.SafetyUiState

/**
 * Stateless toward the radio: the composable never changes radio state itself, it only calls the
 * supplied lambdas and redraws when a new uiState arrives. What speaking, listening, transmitting
 * or opening a channel actually does is decided by the caller.
 */
@Composable
fun RadioVoiceScreen(
    uiState: SafetyUiState,
    onBack: () -> Unit,
    onSpeakReassurance: (String) -> Unit,
    onStopSpeech: () -> Unit,
    onToggleRadioListening: (Boolean) -> Unit,
    onStartRadioTransmit: () -> Boolean,
    onStopRadioTransmit: () -> Unit,
    onOpenUrgentVoiceChannel: () -> Unit,
    onOpenWhatsAppEmergency: () -> Unit
) {
    // Read during composition because the click handler further down runs outside composition and
    // cannot read LocalContext there; it needs this context for checkSelfPermission.
    val context = LocalContext.current
    val radioState = uiState.radioState
    val patientName = uiState.securityPrefs.patientName
    // Held with remember, so the typed text survives recomposition but is lost if the activity is
    // recreated.
    var customMessage by remember { mutableStateOf("") }

    // Registered during composition so it can be launched from the click handler. The result
    // callback starts transmission only when the permission was granted; a denial does nothing,
    // leaving the button in its idle state so the user can tap again.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) onStartRadioTransmit()
    }

    // Keyed on patientName so the messages are rebuilt when the name changes; without the key the
    // interpolated text would keep the first name seen. Each pair holds the short button label
    // first and the full sentence to be spoken second.
    val quickReassurances = remember(patientName) {
        listOf(
            "Tranquilizar: Família a caminho" to "Olá $patientName, está tudo bem! Sua família recebeu seu sinal e já está cuidando de você. Fique tranquilo e respire devagar.",
            "Fique sentado e seguro" to "$patientName, permaneça sentado em um lugar seguro. Já estou indo ao seu encontro agora mesmo.",
            "Tudo sob controle" to "Não se preocupe, $patientName. Você está protegido e acompanhado. Qualquer coisa aperte o botão vermelho.",
            "Lembrete carinhoso (Água)" to "Olá $patientName, passando para te lembrar com carinho de beber um copo de água e descansar um pouco."
        )
    }

    // Target scale is 1 plus 16% of the audio level, so a level of 0 gives 1.0 and a level of 0.5
    // gives 1.08. The animation eases between successive levels instead of letting the ring jump
    // on every update.
    val liveScale by animateFloatAsState(
        targetValue = 1f + radioState.audioLevel * 0.16f,
        label = "radioPulseScale"
    )

    // verticalScroll is applied before padding, so the 16dp padding sits inside the scrolled
    // content and scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Rádio & Voz Ao Vivo",
                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.ExtraBold)
                )
                Text(
                    text = "Voz imediata no alto-falante • Sem gravar arquivos",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Transmitting takes priority over listening: with both flags true the badge reads NO
            // AR in red, with only listening it reads ESCUTANDO in green, otherwise PRONTO in
            // cyan.
            Badge3D(
                text = if (radioState.isTransmitting) "NO AR" else if (radioState.isListening) "ESCUTANDO" else "PRONTO",
                color = if (radioState.isTransmitting) EmergencyRedBright else if (radioState.isListening) SafeGreenBright else RadioCyanBright
            )
        }

        Card3D(modifier = Modifier.fillMaxWidth(), topColor = RadioCyanBright) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OrbIcon3D(
                        Icons.Default.Radio,
                        RadioCyanBright,
                        RadioCyanDeep,
                        size = 44.dp,
                        iconSize = 24.dp
                    )
                    Column {
                        Text(
                            "Rádio Familiar Instantâneo",
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                        )
                        // Shows the channel code straight from radio state, beneath the card
                        // title.
                        Text(
                            radioState.channelCode,
                            color = RadioCyanBright,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
                // The switch shows radioState.isListening and passes the requested value upward
                // unchanged; it only appears to flip once the caller publishes an updated state.
                Switch(
                    checked = radioState.isListening,
                    onCheckedChange = onToggleRadioListening
                )
            }

            // Turns green whenever audio is flowing in either direction, transmitting or
            // receiving; otherwise it uses the muted surface colour.
            Text(
                radioState.statusDetail,
                color = if (radioState.isTransmitting || radioState.isReceivingAudio) SafeGreenBright
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )

            // Red while transmitting and cyan otherwise; the bright and deep shades are used
            // together for the ring tint and the button gradient below.
            val pulseColor = if (radioState.isTransmitting) EmergencyRedBright else RadioCyanBright
            val pulseDeep = if (radioState.isTransmitting) EmergencyRedDeep else RadioCyanDeep
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // Background pulse ring at 164dp. Because scale only changes drawing and not
                // layout, at scale 1.16 it draws about 190dp wide while the Box still measures
                // 164dp. Its alpha rises from 0.10 to 0.24 while transmitting or receiving.
                Box(
                    modifier = Modifier
                        .size(164.dp)
                        .scale(liveScale)
                        .clip(CircleShape)
                        .background(pulseColor.copy(alpha = if (radioState.isTransmitting || radioState.isReceivingAudio) 0.24f else 0.10f))
                )
                // The 134dp talk button. The shadow comes before clip so the elevation is not cut
                // off, and clip comes before the radial background so the gradient is drawn as a
                // circle. The click handler has a null indication, so no ripple is shown.
                Box(
                    modifier = Modifier
                        .size(134.dp)
                        .shadow(
                            elevation = 16.dp,
                            shape = CircleShape,
                            spotColor = pulseDeep.copy(alpha = 0.7f)
                        )
                        .clip(CircleShape)
                        .background(Brush.radialGradient(listOf(pulseColor, pulseDeep)))
                        .border(
                            2.dp,
                            Brush.verticalGradient(
                                listOf(Color.White.copy(alpha = 0.7f), Color.Transparent)
                            ),
                            CircleShape
                        )
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // The tap toggles: a tap during transmission always stops it, and any
                            // other tap goes down the start path.
                            if (radioState.isTransmitting) {
                                onStopRadioTransmit()
                            } else {
                                // Checked on every tap rather than once, because the permission
                                // can be granted or revoked in system settings while this screen
                                // stays on display.
                                val hasMicPermission = ContextCompat
                                    .checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                                if (hasMicPermission) {
                                    onStartRadioTransmit()
                                } else {
                                    // When permission is missing the tap only requests it;
                                    // transmission then starts from the launcher callback defined
                                    // above, and only if the user grants it.
                                    micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Shows the equaliser icon while on air and the microphone icon when idle,
                        // matching the two label texts below.
                        Icon(
                            if (radioState.isTransmitting) Icons.Default.GraphicEq else Icons.Default.Mic,
                            contentDescription = "Falar no rádio",
                            modifier = Modifier.size(44.dp),
                            tint = Color.White
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            if (radioState.isTransmitting) "PARAR\nTRANSMISSÃO" else "TOQUE PARA\nFALAR NO RÁDIO",
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.ExtraBold),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            // Fixed help text describing how both devices are expected to be set up; nothing here
            // is computed from state.
            Text(
                "Como funciona: deixe a chave ligada no aparelho monitorado e no aparelho do responsável (na mesma rede Wi-Fi). A voz sai na hora no viva-voz e NENHUM áudio fica salvo no aparelho.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Both buttons in this card only forward to their callbacks; how WhatsApp or the voice
        // channel is opened is left entirely to the caller.
        Card3D(modifier = Modifier.fillMaxWidth(), topColor = EmergencyRedBright) {
            Text(
                "Canal de Urgência Ao Vivo (Qualquer Distância)",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
            )
            Text(
                "Emite voz tranquilizadora imediata e aciona seu familiar principal via WhatsApp (sem custo de operadora) ou ligação em viva-voz.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            // Fixed 56dp height, like the other button in this card, so the two stack evenly.
            Button3D(
                text = "ABRIR WHATSAPP COM GPS (SEM CUSTO)",
                onClick = onOpenWhatsAppEmergency,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.AutoMirrored.Filled.Chat,
                baseColor = SafeGreenBright,
                midTone = SafeGreen,
                shadowColor = SafeGreenDeep,
                height = 56.dp
            )
            Button3D(
                text = "ABRIR CANAL DE URGÊNCIA AO VIVO",
                onClick = onOpenUrgentVoiceChannel,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Default.Call,
                baseColor = EmergencyRedBright,
                midTone = EmergencyRed,
                shadowColor = EmergencyRedDeep,
                height = 56.dp
            )
        }

        Card3D(modifier = Modifier.fillMaxWidth(), topColor = SafeGreenBright) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OrbIcon3D(
                    Icons.Default.Favorite,
                    SafeGreenBright,
                    SafeGreenDeep,
                    size = 42.dp,
                    iconSize = 22.dp
                )
                Column {
                    Text(
                        "Tranquilizar por Voz Instantânea",
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    Text(
                        "Fala imediatamente em voz calma no alto-falante",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Destructures each pair so the button shows the short title while the tap speaks the
            // full sentence, which already contains the patient name.
            quickReassurances.forEach { (title, fullMsg) ->
                Button3D(
                    text = title,
                    onClick = { onSpeakReassurance(fullMsg) },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.AutoMirrored.Filled.VolumeUp,
                    baseColor = SafeGreenBright,
                    midTone = SafeGreen,
                    shadowColor = SafeGreenDeep,
                    height = 50.dp
                )
            }

            // Bound to customMessage, so every keystroke updates the state that enables the button
            // below.
            OutlinedTextField(
                value = customMessage,
                onValueChange = { customMessage = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Voz por voz instantânea personalizada") },
                placeholder = { Text("Ex: Joana, estou indo para sua casa agora") },
                shape = RoundedCornerShape(14.dp)
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Speaks the current text and then clears the field, so a second tap cannot repeat
                // the same message. It is disabled while the text is blank, so whitespace-only
                // input such as three spaces is never sent to speech.
                Button3D(
                    text = "FALAR AGORA",
                    onClick = {
                        onSpeakReassurance(customMessage)
                        customMessage = ""
                    },
                    modifier = Modifier.weight(1f),
                    enabled = customMessage.isNotBlank(),
                    icon = Icons.AutoMirrored.Filled.VolumeUp,
                    baseColor = TrustBlueLight,
                    midTone = TrustBlue,
                    shadowColor = TrustBlueDeep,
                    height = 50.dp
                )
                // The Stop button appears only while text-to-speech is active and disappears when
                // isSpeakingTts goes false, so the Speak button's width in the row changes with
                // it.
                if (radioState.isSpeakingTts) {
                    OutlinedButton(
                        onClick = onStopSpeech,
                        modifier = Modifier.height(54.dp),
                        shape = RoundedCornerShape(14.dp)
                    ) { Text("Parar") }
                }
            }
        }

        // Adds space after the last card on top of the column padding, so the final controls are
        // not flush with the bottom edge when the screen is scrolled all the way down.
        Spacer(Modifier.height(16.dp))
    }
}

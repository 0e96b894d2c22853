/*
 * Renders a full-screen emergency overlay from a PendingFallAlert, showing the measured peak
 * impact and the seconds left before the automatic SOS, and offering three actions. The composable
 * holds no state of its own: it reads alert.peakGForce and alert.secondsRemaining on each
 * recomposition, so the displayed countdown only changes when the caller passes a new alert value.
 * Each button only invokes the matching callback, leaving cancellation, voice playback and sending
 * the SOS to the caller.
 */
package com.example.safetyapp.presentation.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.safetyapp.data.emergency.PendingFallAlert
import com.example.safetyapp.presentation.ui.components.Button3D
import com.example.safetyapp.presentation.ui.components.OrbIcon3D
import com.example.safetyapp.presentation.ui.theme.EmergencyRed
import com.example.safetyapp.presentation.ui.theme.EmergencyRedBright
import com.example.safetyapp.presentation.ui.theme.EmergencyRedDeep
import com.example.safetyapp.presentation.ui.theme.RadioCyan
import com.example.safetyapp.presentation.ui.theme.RadioCyanBright
import com.example.safetyapp.presentation.ui.theme.RadioCyanDeep
import com.example.safetyapp.presentation.ui.theme.SafeGreen
import com.example.safetyapp.presentation.ui.theme.SafeGreenBright
import com.example.safetyapp.presentation.ui.theme.SafeGreenDeep
import java.util.Locale

/**
 * Sobreposição de emergência exibida após a detecção de uma queda, cobrindo toda a tela.
 * Mostra a força do impacto e os segundos restantes até o SOS automático.
 */
@Composable
fun FallAlertOverlay(
    alert: PendingFallAlert,
    onCancelImOkay: () -> Unit,
    onReassureVoiceNow: () -> Unit,
    onSendSosImmediately: () -> Unit
) {
    // Tela emergencial com gradiente vertical vermelho
    val luminousRedBrush = Brush.verticalGradient(
        colors = listOf(EmergencyRedBright, EmergencyRed, EmergencyRedDeep)
    )

    // The background is applied before the padding, so the gradient reaches the screen edges while
    // the content is inset by 24 dp; Alignment.Center keeps the column centred when it is shorter
    // than the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(luminousRedBrush)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // spacedBy(16.dp) places a fixed 16 dp gap between every pair of children, and
        // fillMaxWidth lets the buttons below stretch to the full padded width.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The orb is 92 dp with a 50 dp icon, leaving 21 dp around the icon on each side; its
            // glow reuses the deepest red of the background gradient.
            OrbIcon3D(
                icon = Icons.Default.Warning,
                baseColor = Color(0xFFFFF176),
                midTone = EmergencyRedDeep,
                size = 92.dp,
                iconSize = 50.dp
            )

            // headlineLarge is copied with only the weight changed, so size and line height still
            // follow the theme.
            Text(
                text = "QUEDA DETECTADA!",
                style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.ExtraBold),
                color = Color.White,
                textAlign = TextAlign.Center
            )

            // Formatting with the pt-BR locale gives a comma decimal separator and one decimal
            // place, so a peakGForce of 3.46 renders as "Impacto de 3,5G detectado."; the newline
            // moves the countdown sentence onto a second centred line.
            Text(
                text = String.format(Locale("pt", "BR"), "Impacto de %.1fG detectado.\nSOS automático será enviado em:", alert.peakGForce),
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
                textAlign = TextAlign.Center
            )

            // Exibe os segundos restantes da contagem regressiva
            Text(
                text = "${alert.secondsRemaining}s",
                style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.Black),
                color = Color.Yellow
            )

            // Because the column already adds 16 dp on each side of this Spacer, the countdown and
            // the first button end up 16 + 6 + 16 = 38 dp apart, slightly separating the actions
            // from the information above.
            Spacer(Modifier.height(6.dp))

            // 1. Cancela o alerta: o usuário está bem
            Button3D(
                text = "ESTOU BEM (CANCELAR)",
                onClick = onCancelImOkay,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Default.CheckCircle,
                baseColor = SafeGreenBright,
                midTone = SafeGreen,
                shadowColor = SafeGreenDeep,
                height = 68.dp
            )

            // 2. Reproduz uma mensagem de voz tranquilizadora
            Button3D(
                text = "OUVIR VOZ TRANQUILIZADORA",
                onClick = onReassureVoiceNow,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.AutoMirrored.Filled.VolumeUp,
                baseColor = RadioCyanBright,
                midTone = RadioCyan,
                shadowColor = RadioCyanDeep,
                height = 54.dp
            )

            // 3. Envia o SOS imediatamente
            OutlinedButton(
                onClick = onSendSosImmediately,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
            ) { Text("ENVIAR PEDIDO DE SOCORRO AGORA") }
        }
    }
}

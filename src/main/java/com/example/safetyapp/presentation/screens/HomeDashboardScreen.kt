/*
 * Builds the home dashboard from one SafetyUiState snapshot and hands every user action back to
 * the caller through lambda parameters, so the screen itself changes no state. The values shown
 * are worked out once at the top: the most recent location point, the medication to show next, and
 * a theme-dependent background. A vertically scrolling column then stacks the cards in a fixed
 * order: header, an optional update reminder, SOS, radio and voice, geofence status, medication, a
 * two-tile quick action row, the manual and a footer. The only action started here rather than
 * passed up is the update reminder button, which opens a WhatsApp link through the platform
 * Context.
 */
package com.example.safetyapp.presentation.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.safetyapp.R
import com.example.safetyapp.domain.model.MedicationStatus
import com.example.safetyapp.presentation.ui.components.Badge3D
import com.example.safetyapp.presentation.ui.components.Button3D
import com.example.safetyapp.presentation.ui.components.Card3D
import com.example.safetyapp.presentation.ui.components.AnunciaCertoFooter
import com.example.safetyapp.presentation.ui.components.OrbIcon3D
import com.example.safetyapp.presentation.ui.theme.AlertAmber
import com.example.safetyapp.presentation.ui.theme.AlertAmberBright
import com.example.safetyapp.presentation.ui.theme.AlertAmberDeep
import com.example.safetyapp.presentation.ui.theme.EmergencyRed
import com.example.safetyapp.presentation.ui.theme.EmergencyRedBright
import com.example.safetyapp.presentation.ui.theme.EmergencyRedDeep
import com.example.safetyapp.presentation.ui.theme.RadioCyan
import com.example.safetyapp.presentation.ui.theme.RadioCyanBright
import com.example.safetyapp.presentation.ui.theme.RadioCyanDeep
import com.example.safetyapp.presentation.ui.theme.SafeGreen
import com.example.safetyapp.presentation.ui.theme.SafeGreenBright
import com.example.safetyapp.presentation.ui.theme.SafeGreenDeep
import com.example.safetyapp.presentation.ui.theme.SurfaceDark
import com.example.safetyapp.presentation.ui.theme.SurfaceLight
import com.example.safetyapp.presentation.ui.theme.TrustBlue
import com.example.safetyapp.presentation.ui.theme.TrustBlueDeep
import com.example.safetyapp.presentation.ui.theme.TrustBlueLight
import com.example.safetyapp.presentation.viewmodel.SafetyUiState

/**
 * Stateless entry point: every visible value comes from uiState and every tap goes to one of the
 * callbacks, so the caller must feed in a fresh uiState after an action for the screen to change.
 * onNavigateHomeRoute receives the saved home latitude and longitude, in that order, and
 * onConfirmMedication receives the id of the medication shown in the medication card.
 */
@Composable
fun HomeDashboardScreen(
    uiState: SafetyUiState,
    onTriggerSOS: () -> Unit,
    onTriggerWhatsAppSOS: () -> Unit,
    onStartVoiceCommand: () -> Unit,
    onQuickReassureVoice: () -> Unit,
    onOpenRadioVoice: () -> Unit,
    onOpenManualHelp: () -> Unit,
    onNavigateHomeRoute: (Double, Double) -> Unit,
    onOpenGeofence: () -> Unit,
    onOpenMedications: () -> Unit,
    onConfirmMedication: (Long) -> Unit,
    onOpenCognitive: () -> Unit,
    onOpenFamilyAdmin: () -> Unit
) {
    // Read during composition so the update button's click lambda can start an activity later
    // without needing its own composable context.
    val context = LocalContext.current
    // Follows the system dark setting rather than an in-app preference, and only picks the
    // background gradient; the cards use the theme's own colours.
    val isDarkTheme = isSystemInDarkTheme()
    // The first entry of locationHistory is used as the latest point. It is null when the history
    // is empty, which makes the geofence card show green and the setup hint instead of an address.
    val latestPoint = uiState.locationHistory.firstOrNull()
    // Prefers the first medication whose lastStatus is not CONFIRMED and falls back to the first
    // one in the list. With [A confirmed, B pending] it picks B, and with [A confirmed, B
    // confirmed] it picks A. The value is null only for an empty list, which switches the card to
    // its empty state.
    val nextMedication =
        uiState.medications.firstOrNull { it.lastStatus != MedicationStatus.CONFIRMED }
            ?: uiState.medications.firstOrNull()

    // Fades from a fixed top colour into the theme surface colour so the bottom of the list blends
    // into the surface. Only the top colour differs between dark and light.
    val gradientBrush = if (isDarkTheme) {
        Brush.verticalGradient(listOf(Color(0xFF0C162B), SurfaceDark))
    } else {
        Brush.verticalGradient(listOf(Color(0xFFE3EEFC), SurfaceLight))
    }

    // verticalScroll is applied before padding, so the 16dp inset sits inside the scrolling
    // content and scrolls with it rather than framing a fixed viewport. spacedBy(16.dp) puts the
    // gap between cards, so the optional update card adds no empty slot when it is hidden.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(gradientBrush)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 1. APP HEADER
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Groups logo and text on the left so SpaceBetween in the outer row pushes the status
            // badge to the far right edge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The logo is clipped to a circle after sizing, so the 50dp box is cut round and
                // ContentScale.Fit keeps the whole drawable inside it.
                Image(
                    painter = painterResource(id = R.drawable.brand_logo),
                    contentDescription = "GuardianCare",
                    modifier = Modifier
                        .size(50.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Fit
                )
                Column {
                    // patientName is inserted verbatim. An empty name leaves the greeting word
                    // followed by a comma and nothing else.
                    Text(
                        text = "Olá, ${uiState.securityPrefs.patientName}",
                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.ExtraBold)
                    )
                    // Shows deviceId, the same value placed in the update request message, so the
                    // user can read it aloud to support.
                    Text(
                        text = "GuardianCare • ID ${uiState.securityPrefs.deviceId}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // Reflects only fallDetectionEnabled: green "ATIVO" when it is on, red "PAUSADO" when
            // it is off. Other monitoring features do not affect this badge.
            Badge3D(
                text = if (uiState.securityPrefs.fallDetectionEnabled) "ATIVO" else "PAUSADO",
                color = if (uiState.securityPrefs.fallDetectionEnabled) SafeGreenBright else EmergencyRedBright
            )
        }

        // VERIFICA SE CHEGOU O AVISO DE ATUALIZAÇÃO (SEMESTRAL)
        if (uiState.securityPrefs.isSixMonthUpdateReminderDue()) {
            // Shown only while isSixMonthUpdateReminderDue() returns true. Nothing on this screen
            // clears the reminder, so it stays visible until the preference state changes
            // elsewhere.
            Card3D(modifier = Modifier.fillMaxWidth(), topColor = AlertAmberBright) {
                Text(
                    text = "Atualização Disponível (appvendor.example/guardiancare)",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = "Já se passaram 6 meses desde a sua ativação! Confira as novidades da nova versão em appvendor.example/guardiancare ou solicite sua atualização pelo WhatsApp.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Builds a WhatsApp deep link with a fixed phone number and a prefilled message
                // carrying the device id. Uri.encode percent-escapes the spaces, colon and
                // accented letters so the whole message stays one text query value.
                Button3D(
                    text = "Ver Atualização",
                    icon = Icons.Default.SystemUpdate,
                    onClick = {
                        val phone = "5500000000000"
                        val message = Uri.encode(
                            "Olá! Gostaria de saber sobre a nova atualização do GuardianCare. Meu ID é: ${uiState.securityPrefs.deviceId}"
                        )
                        runCatching {
                            // Wrapped in runCatching, so a failure such as no app able to handle
                            // the link is swallowed. The user sees no error and the screen is left
                            // as it was.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$phone?text=$message"))
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    baseColor = AlertAmberBright,
                    midTone = AlertAmber,
                    shadowColor = AlertAmberDeep,
                    height = 46.dp
                )
            }
        }

        // 2. CARTÃO GIGANTE DE HELP SOS
        Card3D(
            modifier = Modifier.fillMaxWidth(),
            topColor = EmergencyRedBright,
            shadowColor = EmergencyRedDeep,
            borderColor = EmergencyRedBright,
            elevation = 14.dp
        ) {
            // Centres the orb, title, description and three actions inside the red card, with a
            // uniform 12dp gap between them.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // contentDescription is set only on this orb. The other orbs on the screen pass
                // none.
                OrbIcon3D(
                    icon = Icons.Default.Warning,
                    baseColor = Color(0xFFFCA5A5),
                    midTone = EmergencyRedDeep,
                    size = 64.dp,
                    iconSize = 34.dp,
                    contentDescription = "Emergência SOS"
                )
                Text(
                    text = "CENTRAL DE EMERGÊNCIA SOS",
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
                    color = Color.White
                )
                // Only the wording changes with whatsAppOnlySos. The main button below always
                // calls onTriggerSOS, so the caller decides whether that means a call or WhatsApp.
                Text(
                    text = if (uiState.securityPrefs.whatsAppOnlySos) {
                        "Modo Somente WhatsApp ativo: abre direto o WhatsApp do familiar com sua localização GPS (sem custo)."
                    } else {
                        "Inicia ligação imediata ou envia sua localização GPS direto pelo WhatsApp sem custo de operadora."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.White.copy(alpha = 0.92f)
                )
                // White face with red result colour, so the main SOS action stands out against the
                // red card. It is disabled while uiState.isBusy is true, to keep a second SOS
                // from starting during one in progress.
                Button3D(
                    text = if (uiState.securityPrefs.whatsAppOnlySos) "SOS WHATSAPP AGORA" else "PEDIR AJUDA AGORA",
                    icon = Icons.Default.Warning,
                    onClick = onTriggerSOS,
                    enabled = !uiState.isBusy,
                    modifier = Modifier.fillMaxWidth(),
                    baseColor = Color.White,
                    midTone = Color(0xFFF1F5F9),
                    shadowColor = Color(0xFF991B1B),
                    contentColor = EmergencyRed,
                    height = 60.dp
                )
                // Uses the same isBusy gate as the main button, so both SOS paths lock and
                // unlock together.
                Button3D(
                    text = "SOS NO WHATSAPP (SEM CUSTO)",
                    icon = Icons.AutoMirrored.Filled.Chat,
                    onClick = onTriggerWhatsAppSOS,
                    enabled = !uiState.isBusy,
                    modifier = Modifier.fillMaxWidth(),
                    baseColor = SafeGreenBright,
                    midTone = SafeGreen,
                    shadowColor = SafeGreenDeep,
                    height = 54.dp
                )
                // Not gated by isBusy, so voice commands can still be started while an SOS is in
                // progress. The white content colour keeps the outline and text readable on the
                // red card.
                OutlinedButton(
                    onClick = onStartVoiceCommand,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
                ) {
                    Icon(Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Comando por Voz: ajuda, bem, localização, vela, milho",
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }
        }

        // CARTÃO 3D: RÁDIO E VOZ TRANQUILIZADORA
        Card3D(
            modifier = Modifier.fillMaxWidth(),
            topColor = RadioCyanBright
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    OrbIcon3D(
                        icon = Icons.Default.Radio,
                        baseColor = RadioCyanBright,
                        midTone = RadioCyanDeep,
                        size = 46.dp,
                        iconSize = 24.dp
                    )
                    Column {
                        Text(
                            text = "Rádio & Voz Tranquilizadora",
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                        )
                        Text(
                            text = "Voz ao vivo no alto-falante • Sem arquivo salvo",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // The "NO AR" badge appears only while radioState.isListening is true. Otherwise
                // the header row holds just the title group.
                if (uiState.radioState.isListening) {
                    Badge3D(text = "NO AR", color = SafeGreenBright)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons take weight(1f), so they split the row width equally whatever their
                // label lengths.
                Button3D(
                    text = "Tranquilizar",
                    modifier = Modifier.weight(1f),
                    icon = Icons.AutoMirrored.Filled.VolumeUp,
                    baseColor = SafeGreenBright,
                    midTone = SafeGreen,
                    shadowColor = SafeGreenDeep,
                    height = 52.dp,
                    onClick = onQuickReassureVoice
                )
                Button3D(
                    text = "Abrir Rádio",
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.Radio,
                    baseColor = RadioCyanBright,
                    midTone = RadioCyan,
                    shadowColor = RadioCyanDeep,
                    height = 52.dp,
                    onClick = onOpenRadioVoice
                )
            }
        }

        // 3. STATUS CARD DA GEOFENCE
        Card3D(
            modifier = Modifier.fillMaxWidth(),
            topColor = if (latestPoint != null && !latestPoint.insideSafeZone) EmergencyRedBright else SafeGreenBright
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Repeats the card's outside-zone test. Red needs both a known latest point and
                // insideSafeZone false, so a missing point always shows green.
                OrbIcon3D(
                    icon = Icons.Default.Home,
                    baseColor = if (latestPoint != null && !latestPoint.insideSafeZone) EmergencyRedBright else SafeGreenBright,
                    midTone = if (latestPoint != null && !latestPoint.insideSafeZone) EmergencyRedDeep else SafeGreenDeep,
                    size = 42.dp,
                    iconSize = 22.dp
                )
                Column {
                    Text(
                        text = when {
                            // This branch is checked first, so a missing or inactive geofence
                            // shows "not configured" even when the latest point is flagged
                            // outside. In that case the colours can still be red while the title
                            // reads neutral.
                            uiState.homeGeofence == null || !uiState.homeGeofence.isActive -> "Cerca Virtual Não Configurada"
                            // Reached only with an active geofence. A null latest point falls
                            // through to the "inside" text, matching the green colour.
                            latestPoint != null && !latestPoint.insideSafeZone -> "Fora da Área Segura"
                            else -> "Dentro da Área Segura"
                        },
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    // Shows the address hint of the latest point whenever one exists, even with no
                    // geofence. The setup prompt appears only when the location history is empty.
                    Text(
                        text = latestPoint?.let { "Último local: ${it.addressHint}" }
                            ?: "Configure sua casa para acompanhar o trajeto com segurança.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The return-home button exists whenever a geofence object is present, even an
                // inactive one. It captures that geofence's coordinates at composition time.
                // Without one, the Ajustes button is alone in the row and its weight makes it fill
                // the full width.
                uiState.homeGeofence?.let { homeGeofence ->
                    Button3D(
                        text = "Voltar p/ Casa",
                        modifier = Modifier.weight(1f),
                        baseColor = TrustBlueLight,
                        midTone = TrustBlue,
                        shadowColor = TrustBlueDeep,
                        height = 50.dp,
                        onClick = { onNavigateHomeRoute(homeGeofence.latitude, homeGeofence.longitude) }
                    )
                }
                // At 54dp it is taller than the 50dp Button3D beside it; Alignment.Top keeps their
                // top edges level.
                OutlinedButton(
                    onClick = onOpenGeofence,
                    modifier = Modifier
                        .weight(1f)
                        .height(54.dp),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Icon(Icons.Default.Settings, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(text = "Ajustes", style = MaterialTheme.typography.labelLarge)
                }
            }
        }

        // 4. CARTÃO DE MEDICAÇÃO PRÓXIMA
        Card3D(
            modifier = Modifier.fillMaxWidth(),
            topColor = TrustBlueLight
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                OrbIcon3D(
                    icon = Icons.Default.Medication,
                    baseColor = TrustBlueLight,
                    midTone = TrustBlueDeep,
                    size = 42.dp,
                    iconSize = 22.dp
                )
                Text(
                    text = "Meus Remédios",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
            }
            // This branch is taken whenever the medication list is non-empty, because
            // nextMedication falls back to the first entry. An all-confirmed list still shows a
            // medication and a confirm button.
            if (nextMedication != null) {
                // The time is zero-padded to two digits each. For example, hour 8 and minute 5
                // give "08:05". The format uses the default locale.
                Text(
                    text = "${nextMedication.name} (${nextMedication.dosage}) • ${
                        "%02d:%02d".format(
                            nextMedication.hour,
                            nextMedication.minute
                        )
                    }",
                    style = MaterialTheme.typography.titleMedium
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Sends the id of the medication shown here. Once the caller marks it
                    // CONFIRMED, the next composition picks the next unconfirmed entry.
                    Button3D(
                        text = "Já Tomei",
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.CheckCircle,
                        baseColor = SafeGreenBright,
                        midTone = SafeGreen,
                        shadowColor = SafeGreenDeep,
                        height = 50.dp,
                        onClick = { onConfirmMedication(nextMedication.id) }
                    )
                    // Opens the same medication management as the empty-state button, so both
                    // branches reach onOpenMedications.
                    OutlinedButton(
                        onClick = onOpenMedications,
                        modifier = Modifier
                            .weight(1f)
                            .height(54.dp),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text(text = "Gerenciar")
                    }
                }
            } else {
                // Empty state: the list has no entries at all, so only a full-width management
                // button is offered.
                Text(
                    text = "Nenhum remédio cadastrado ainda.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Button3D(
                    text = "Gerenciar Medicação",
                    modifier = Modifier.fillMaxWidth(),
                    baseColor = TrustBlueLight,
                    midTone = TrustBlue,
                    shadowColor = TrustBlueDeep,
                    height = 50.dp,
                    onClick = onOpenMedications
                )
            }
        }

        // 5. GRID DE AÇÕES RÁPIDAS
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each tile takes weight(1f), so the two share the row equally. Alignment.Top keeps
            // them level if their content heights differ.
            QuickActionCard3D(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Psychology,
                title = "Memória",
                subtitle = "Check-in diário",
                topColor = RadioCyanBright,
                bottomColor = RadioCyanDeep,
                onClick = onOpenCognitive
            )
            QuickActionCard3D(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.AdminPanelSettings,
                title = "Família",
                subtitle = "Painel Admin",
                topColor = TrustBlueLight,
                bottomColor = TrustBlueDeep,
                onClick = onOpenFamilyAdmin
            )
        }

        // 6. MANUAL E COMO USAR
        Card3D(
            modifier = Modifier.fillMaxWidth(),
            topColor = AlertAmberBright,
            onClick = onOpenManualHelp
        ) {
            // Holds orb and text, and the column's weight(1f) lets long subtitles wrap instead of
            // pushing past the card edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                OrbIcon3D(
                    icon = Icons.AutoMirrored.Filled.HelpOutline,
                    baseColor = AlertAmberBright,
                    midTone = AlertAmberDeep,
                    size = 48.dp,
                    iconSize = 26.dp
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Manual e Como Usar",
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    Text(
                        text = "Explicação simples de cada botão • Funciona sem internet + Áudio",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // Calls the same onOpenManualHelp as the card's own onClick, so a tap on either opens
            // the manual.
            Button3D(
                text = "ABRIR MANUAL DE ORIENTAÇÃO (OFFLINE)",
                icon = Icons.AutoMirrored.Filled.HelpOutline,
                onClick = onOpenManualHelp,
                modifier = Modifier.fillMaxWidth(),
                baseColor = AlertAmberBright,
                midTone = AlertAmber,
                shadowColor = AlertAmberDeep,
                height = 50.dp
            )
        }

        // Last item in the scrolling column. The spacer below adds 12dp on top of the 16dp outer
        // padding, leaving extra room at the bottom.
        AnunciaCertoFooter()
        Spacer(modifier = Modifier.height(12.dp))
    }
}

/**
 * Tappable tile used by the quick action row, built from a Card3D whose onClick runs the given
 * callback. topColor colours both the card top and the orb face, while bottomColor is used only as
 * the orb's mid tone. The caller's modifier goes straight to the card, which is how the row's
 * weight(1f) reaches it.
 */
@Composable
private fun QuickActionCard3D(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    title: String,
    subtitle: String,
    topColor: Color,
    bottomColor: Color,
    onClick: () -> Unit
) {
    Card3D(
        modifier = modifier,
        topColor = topColor,
        onClick = onClick
    ) {
        OrbIcon3D(
            icon = icon,
            baseColor = topColor,
            midTone = bottomColor,
            size = 44.dp,
            iconSize = 24.dp
        )
        // Adds 4dp between the orb and the title. Card3D's own content spacing is not set here, so
        // this gap is explicit.
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = title, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

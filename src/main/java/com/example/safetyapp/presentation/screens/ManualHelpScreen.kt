/*
 * Renders a scrollable help manual in Portuguese: a header with a back button, an intro card whose
 * button reads a general summary aloud, and then one card for each entry in a remembered list of
 * guide sections. The screen keeps no speech state of its own. Every "listen" button passes a text
 * to onSpeakGuide, and the stop button appears only while the caller passes isSpeaking as true. So
 * the caller owns playback and must recompose this screen with the updated flag when speech starts
 * and ends. onBack is handed straight to the header's back icon.
 */
package com.example.safetyapp.presentation.screens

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.safetyapp.presentation.ui.components.AnunciaCertoFooter
import com.example.safetyapp.presentation.ui.components.Badge3D
import com.example.safetyapp.presentation.ui.components.Button3D
import com.example.safetyapp.presentation.ui.components.Card3D
import com.example.safetyapp.presentation.ui.components.OrbIcon3D
import com.example.safetyapp.presentation.ui.theme.AlertAmberBright
import com.example.safetyapp.presentation.ui.theme.AlertAmberDeep
import com.example.safetyapp.presentation.ui.theme.EmergencyRedBright
import com.example.safetyapp.presentation.ui.theme.EmergencyRedDeep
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

/**
 * Stateless entry point whose behaviour comes entirely from its four parameters. isSpeaking only
 * toggles the visibility of the stop button, onSpeakGuide receives the exact string to read (the
 * general summary or one section's spokenScript), onStopSpeaking is wired only to that stop
 * button, and onBack only to the header arrow.
 */
@Composable
fun ManualHelpScreen(
    isSpeaking: Boolean,
    onBack: () -> Unit,
    onSpeakGuide: (String) -> Unit,
    onStopSpeaking: () -> Unit
) {
    // The gradient is picked again on every composition from the system theme, so switching
    // between dark and light recomposes the screen with the other brush. In both branches a fixed
    // color literal at the top fades vertically into the theme's surface color at the bottom.
    val gradient = if (isSystemInDarkTheme()) {
        Brush.verticalGradient(listOf(Color(0xFF0C162B), SurfaceDark))
    } else {
        Brush.verticalGradient(listOf(Color(0xFFE3EEFC), SurfaceLight))
    }

    // remember with no keys builds this list once and keeps it while the screen stays in
    // composition. Recompositions caused by isSpeaking flipping therefore reuse the same instances
    // instead of rebuilding nine sections. Because the content is constant, no key is needed to
    // refresh it.
    val sections = remember {
        // List order is card order on screen: one "PASSO" entry followed by eight "BOTÃO" entries.
        // The number field is only a display label and is never used as an index. Each entry keeps
        // the visible steps and the spokenScript as separate texts, so changing one does not
        // change the other, and both must be edited together to keep reading and listening
        // consistent. topColor tints the card accent, the orb's upper color and the badge, while
        // bottomColor is used only for the orb's lower color.
        listOf(
            ManualGuideSection(
                number = "PASSO 1",
                title = "Primeira Configuração (3 passos rápidos)",
                summary = "Antes de entregar o celular ao idoso ou criança, o familiar deve fazer isso em 1 minuto:",
                steps = listOf(
                    "1. Toque na aba 'Família' (canto inferior direito) e entre com o PIN inicial 1234.",
                    "2. Cadastre o Nome do usuário e pelo menos 1 Contato Familiar Principal com DDD (ex: 66999998888).",
                    "3. Se o celular usa apenas Wi-Fi ou não tem créditos, ligue a chavinha 'SOS Somente WhatsApp'."
                ),
                spokenScript = "Primeiro passo para configurar o aplicativo. Toque na aba Família lá embaixo à direita e digite a senha inicial um dois três quatro. Cadastre o nome da pessoa e o telefone com DDD do familiar principal. Se o celular não tiver créditos de operadora, ligue a opção SOS Somente WhatsApp.",
                icon = Icons.Filled.Checklist,
                topColor = AlertAmberBright,
                bottomColor = AlertAmberDeep
            ),
            ManualGuideSection(
                number = "BOTÃO 1",
                title = "Botão Vermelho SOS e SOS no WhatsApp",
                summary = "Para pedir ajuda imediata em qualquer emergência.",
                steps = listOf(
                    "• Botão branco 'PEDIR AJUDA AGORA': liga para o familiar principal (ou abre o WhatsApp se o modo Somente WhatsApp estiver ligado).",
                    "• Botão verde 'SOS NO WHATSAPP (SEM CUSTO)': abre direto o WhatsApp do familiar já com a mensagem de socorro e o link do mapa GPS, sem gastar créditos.",
                    "• Funciona mesmo em outra cidade ou estado."
                ),
                spokenScript = "Botão de emergência SOS. Toque no botão grande Pedir Ajuda Agora para ligar imediatamente para o familiar principal. Ou toque no botão verde SOS no WhatsApp para abrir o WhatsApp já com a localização exata no mapa, sem gastar créditos de telefone.",
                icon = Icons.Filled.Warning,
                topColor = EmergencyRedBright,
                bottomColor = EmergencyRedDeep
            ),
            ManualGuideSection(
                number = "BOTÃO 2",
                title = "Comando de Voz (Pedir ajuda falando)",
                summary = "Ideal para quem tem dificuldade para digitar ou enxergar a tela.",
                steps = listOf(
                    "• Toque em 'Acionar por Comando de Voz' dentro do cartão vermelho.",
                    "• Fale alto e claro uma palavra de emergência: 'Socorro', 'Ajuda', 'Emergência' ou 'Caí'.",
                    "• O app entende a palavra e dispara o pedido de ajuda na hora."
                ),
                spokenScript = "Comando de voz. Toque no botão Acionar por Comando de Voz e fale claramente a palavra Socorro, Ajuda ou Emergência. O aplicativo reconhece a sua voz e chama o familiar automaticamente.",
                icon = Icons.Filled.Mic,
                topColor = EmergencyRedBright,
                bottomColor = TrustBlueDeep
            ),
            ManualGuideSection(
                number = "BOTÃO 3",
                title = "Rádio Ao Vivo e Botão Tranquilizar",
                summary = "Comunicação instantânea sem gravar arquivos e sem precisar atender.",
                steps = listOf(
                    "• Botão verde 'Tranquilizar': fala na hora em voz calma no alto-falante do celular para acalmar idosos ou crianças com autismo em momentos de ansiedade.",
                    "• Rádio Familiar (Walkie-Talkie): ligue a chavinha do Rádio em 2 celulares conectados no mesmo Wi-Fi da casa. Toque no botão redondo azul para falar e a voz sai ao vivo no outro aparelho, sem salvar nenhum arquivo.",
                    "• À distância (fora de casa): use 'Abrir WhatsApp com GPS' ou 'Abrir Canal de Urgência Ao Vivo'."
                ),
                spokenScript = "Rádio ao vivo e botão tranquilizar. O botão verde Tranquilizar fala uma mensagem calma na hora no alto-falante. Já o Rádio Familiar funciona com dois celulares no mesmo Wi-Fi da casa: ligue a chavinha do rádio, toque no botão redondo azul para falar e a sua voz sai ao vivo no outro celular sem precisar atender e sem gravar arquivos.",
                icon = Icons.Filled.Radio,
                topColor = RadioCyanBright,
                bottomColor = RadioCyanDeep
            ),
            ManualGuideSection(
                number = "BOTÃO 4",
                title = "Alerta Inteligente de Quedas (20 segundos)",
                summary = "Detecta quedas reais e evita disparos falsos ao tocar ou apoiar o celular.",
                steps = listOf(
                    "• Quando ocorre uma queda forte seguida de imobilidade, a tela fica vermelha e começa uma contagem de 20 segundos.",
                    "• Se a pessoa estiver bem, basta tocar no botão verde gigante 'ESTOU BEM (CANCELAR)'.",
                    "• Se ninguém responder em 20 segundos, o app pede socorro automaticamente.",
                    "• Na aba Família você pode escolher a sensibilidade: 'Baixa' é a recomendada para evitar disparos ao mexer no aparelho."
                ),
                spokenScript = "Alerta inteligente de quedas. Se houver uma queda real seguida de imobilidade, o celular vibra e conta vinte segundos na tela. Se estiver tudo bem, toque no botão verde Estou Bem para cancelar. Se não houver resposta, o pedido de socorro é acionado sozinho.",
                icon = Icons.Filled.HealthAndSafety,
                topColor = SafeGreenBright,
                bottomColor = SafeGreenDeep
            ),
            ManualGuideSection(
                number = "BOTÃO 5",
                title = "Cerca Virtual e 'Voltar para Casa'",
                summary = "Avisa se a pessoa sair da área segura (ótimo para Alzheimer e Autismo).",
                steps = listOf(
                    "• Abra a aba 'Cerca' estando dentro de casa e toque para definir a Área Segura (ex: 100m ou 200m).",
                    "• Se o aparelho sair desse limite, o app gera um alerta de saída.",
                    "• O botão 'Voltar para Casa' na Tela Inicial abre a rota guiada a pé no mapa direto para o endereço cadastrado."
                ),
                spokenScript = "Cerca virtual e voltar para casa. Na aba Cerca, marque a localização da sua casa. Se a pessoa sair da área segura, o aplicativo avisa. E tocando em Voltar para Casa na tela inicial, o mapa mostra o caminho de volta passo a passo.",
                icon = Icons.Filled.LocationOn,
                topColor = SafeGreenBright,
                bottomColor = TrustBlueDeep
            ),
            ManualGuideSection(
                number = "BOTÃO 6",
                title = "Meus Remédios (Alarmes com Confirmação)",
                summary = "Ajuda a nunca esquecer o horário da medicação.",
                steps = listOf(
                    "• Na aba 'Remédios', cadastre o nome do medicamento, a dose e o horário.",
                    "• Na hora certa o celular toca o lembrete.",
                    "• Depois de tomar, toque no botão verde 'Já Tomei' para registrar no histórico médico."
                ),
                spokenScript = "Meus remédios. Na aba Remédios, cadastre o nome e o horário de cada medicamento. Quando o alarme tocar, basta tomar o remédio e tocar no botão verde Já Tomei para confirmar.",
                icon = Icons.Filled.Medication,
                topColor = TrustBlueLight,
                bottomColor = TrustBlueDeep
            ),
            ManualGuideSection(
                number = "BOTÃO 7",
                title = "Memória (Check-in Diário)",
                summary = "Acompanha como a pessoa está se sentindo e sua orientação no dia a dia.",
                steps = listOf(
                    "• Na aba 'Memória', responda às perguntas simples do dia (como está se sentindo, período do dia, etc.).",
                    "• Cada resposta fica salva para o familiar e entra no Relatório Médico em PDF."
                ),
                spokenScript = "Aba Memória. Todos os dias a pessoa pode responder perguntas simples sobre como está se sentindo. As respostas ficam gravadas para ajudar a família e o médico.",
                icon = Icons.Filled.Psychology,
                topColor = RadioCyanBright,
                bottomColor = TrustBlueDeep
            ),
            ManualGuideSection(
                number = "BOTÃO 8",
                title = "Painel Família (Admin), Trava de Tela e PDF",
                summary = "Área protegida por senha (PIN) para o responsável controlar tudo.",
                steps = listOf(
                    "• PIN inicial: 1234 (recomendado alterar para um número só seu após entrar).",
                    "• Fixar Tela (Screen Pinning): impede que crianças com autismo ou idosos fechem o app sem querer.",
                    "• Relatório Médico (PDF): gera um documento completo 100% offline com histórico de quedas, remédios e memória para levar ao médico.",
                    "• Eventos de Segurança: use a lixeira ou 'Limpar Tudo' para apagar registros antigos ou de teste."
                ),
                spokenScript = "Painel Família administrador. Protegido por senha para o responsável. Lá você altera o PIN, ativa a trava de tela para evitar saídas acidentais, limpa o histórico de alertas antigos e gera o relatório médico completo em PDF sem precisar de internet.",
                icon = Icons.Filled.AdminPanelSettings,
                topColor = TrustBlueLight,
                bottomColor = TrustBlueDeep
            )
        )
    }

    // Modifier order matters here. background comes before verticalScroll, so the gradient is
    // drawn over the fixed viewport and stays still while content moves. padding comes after
    // verticalScroll, so the 16dp inset belongs to the scrolled content and moves with it.
    // spacedBy inserts 16dp between the header, the intro card, every section card, the footer and
    // the final spacer.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(gradient)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Header row: back button at the start, title block in the middle, badge at the end, all
        // vertically centered.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping only invokes onBack, and the screen does nothing else on exit. The content
            // description gives the icon a spoken label for accessibility services.
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Voltar",
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
            // weight(1f) lets the title block take whatever width the back button and badge leave,
            // so long titles wrap instead of pushing the badge off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    "Manual e Como Usar",
                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.ExtraBold)
                )
                Text(
                    "Guia passo a passo • 100% Offline com Áudio",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Fixed label badge that does not depend on any state; it uses the same green as the
            // intro card.
            Badge3D(text = "OFFLINE", color = SafeGreenBright, icon = Icons.AutoMirrored.Filled.HelpOutline)
        }

        // Intro card with a fixed green accent, unlike the section cards below, which take their
        // accent from each section's topColor.
        Card3D(
            modifier = Modifier.fillMaxWidth(),
            topColor = SafeGreenBright
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This orb is slightly larger than the ones in the section cards (48dp against
                // 46dp, icon 26dp against 24dp), which sets the intro card apart visually.
                OrbIcon3D(
                    icon = Icons.Filled.Favorite,
                    baseColor = SafeGreenBright,
                    midTone = SafeGreenDeep,
                    size = 48.dp,
                    iconSize = 26.dp
                )
                Column(Modifier.weight(1f)) {
                    Text(
                        "Feito para ser simples!",
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    Text(
                        "Não precisa de internet para ler ou ouvir este manual. Toque em 'Ouvir Explicação' em qualquer cartão se preferir escutar.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // Alignment.Top is used because the stop button is 54dp tall and the speak button
            // 50dp. Centering would shift the shorter one down by 2dp whenever the stop button
            // appears.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) lets this button fill the row. When isSpeaking is false it spans the
                // full width, and when the stop button appears it shrinks to make room, because
                // the outlined button keeps its natural width.
                Button3D(
                    text = "Ouvir Resumo Geral",
                    onClick = {
                        onSpeakGuide(
                            "Bem-vindo ao manual do Sentinela Safety App. Este aplicativo protege idosos, pessoas com Alzheimer e crianças com autismo, mesmo sem internet. Na tela inicial você tem o botão vermelho de emergência, o botão verde SOS no WhatsApp sem custo, o Rádio Familiar ao vivo pelo Wi-Fi e o botão Tranquilizar. Embaixo estão as abas Cerca Virtual, Remédios, Memória e Família. Para ouvir detalhes de cada botão, toque em Ouvir Explicação no cartão desejado."
                        )
                    },
                    baseColor = SafeGreenBright,
                    midTone = SafeGreen,
                    shadowColor = SafeGreenDeep,
                    icon = Icons.AutoMirrored.Filled.VolumeUp,
                    height = 50.dp,
                    modifier = Modifier.weight(1f)
                )
                // The stop button is shown only while the caller reports speech in progress.
                // Tapping it calls onStopSpeaking, but the button stays visible until the caller
                // recomposes with isSpeaking set to false.
                if (isSpeaking) {
                    OutlinedButton(
                        onClick = onStopSpeaking,
                        shape = RoundedCornerShape(14.dp),
                        modifier = Modifier.height(54.dp)
                    ) {
                        // The content description is null because the "Silenciar" text next to the
                        // icon already labels the button for accessibility services.
                        Icon(Icons.AutoMirrored.Filled.VolumeUp, null)
                        Spacer(Modifier.width(6.dp))
                        Text("Silenciar")
                    }
                }
            }
        }

        // One card per section in list order. The loop uses no keys, which holds up only because
        // the list never changes while the screen is shown.
        sections.forEach { section ->
            Card3D(
                modifier = Modifier.fillMaxWidth(),
                topColor = section.topColor
            ) {
                // The card's top row pairs the section's orb with its label badge and title. The
                // text column takes the remaining width so long titles wrap beside the orb.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The orb blends topColor into bottomColor. For example, the voice-command
                    // section goes from EmergencyRedBright to TrustBlueDeep, while the SOS section
                    // uses two shades of red.
                    OrbIcon3D(
                        icon = section.icon,
                        baseColor = section.topColor,
                        midTone = section.bottomColor,
                        size = 46.dp,
                        iconSize = 24.dp
                    )
                    Column(Modifier.weight(1f)) {
                        // The number string is shown exactly as stored, so "PASSO 1" and "BOTÃO 3"
                        // render unchanged with no numbering added here.
                        Badge3D(text = section.number, color = section.topColor)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            section.title,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                }

                // The summary is set in semi-bold so it reads as the lead sentence above the
                // lighter step list.
                Text(
                    section.summary,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
                )

                // Each step becomes its own Text spaced 6dp apart. Numbering and bullet characters
                // are part of the strings themselves, so reordering steps does not renumber them.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    section.steps.forEach { step ->
                        Text(
                            step,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // Reads the section's spokenScript rather than the displayed steps, so what is
                // heard can differ from what is shown. The same onSpeakGuide is used as for the
                // summary, so whatever the caller does with speech already in progress decides
                // whether it is replaced or queued. Every section uses the same blue styling so
                // these buttons look alike across cards.
                Button3D(
                    text = "Ouvir Explicação em Voz Alta",
                    onClick = { onSpeakGuide(section.spokenScript) },
                    baseColor = TrustBlueLight,
                    midTone = TrustBlue,
                    shadowColor = TrustBlueDeep,
                    icon = Icons.AutoMirrored.Filled.VolumeUp,
                    height = 46.dp,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        // Shared footer placed after the last section card, so it is reached only by scrolling to
        // the end.
        AnunciaCertoFooter()

        // Extra room at the very bottom. The 16dp spacedBy gap before this spacer, the spacer's
        // own 12dp and the 16dp content padding add up to 44dp below the footer.
        Spacer(Modifier.height(12.dp))
    }
}

/*
 * Renders a paid activation screen: it shows the device ID, offers ways to pay and to request a
 * code, and collects a 6-digit activation code. Typing, pasting from the clipboard and the main
 * unlock button all feed the local tryActivate. tryActivate keeps at most six digits and passes
 * them to the caller's onActivateCode callback. The screen holds only two pieces of state: the
 * current code text and an optional error message, which is shown whenever it is non-null.
 * Clipboard access goes through the private helpers at the bottom, and when a chat or email launch
 * fails, the screen copies a value to the clipboard and shows a toast instead.
 */
package com.example.safetyapp.presentation.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.safetyapp.R
import com.example.safetyapp.presentation.ui.components.AnunciaCertoFooter
import com.example.safetyapp.presentation.ui.components.Badge3D
import com.example.safetyapp.presentation.ui.components.Button3D
import com.example.safetyapp.presentation.ui.components.Card3D
import com.example.safetyapp.presentation.ui.theme.AlertAmberBright
import com.example.safetyapp.presentation.ui.theme.RadioCyan
import com.example.safetyapp.presentation.ui.theme.RadioCyanBright
import com.example.safetyapp.presentation.ui.theme.RadioCyanDeep
import com.example.safetyapp.presentation.ui.theme.SafeGreen
import com.example.safetyapp.presentation.ui.theme.SafeGreenBright
import com.example.safetyapp.presentation.ui.theme.SafeGreenDeep

/**
 * The caller decides whether a code is valid. onActivateCode receives exactly six digits and
 * returns whether they were accepted. This screen never checks the code itself and never navigates
 * on success, so any change of screen must come from the caller reacting to a true result.
 * isPendingPaidUpdate only swaps texts: the badge, the notice block, the chat message and the
 * email subject.
 */
@Composable
fun AccessLoginScreen(
    deviceId: String,
    isPendingPaidUpdate: Boolean,
    onActivateCode: (String) -> Boolean
) {
    // The composition's Context is used for clipboard access, toasts and starting the chat and
    // email activities.
    val context = LocalContext.current
    // Holds the text shown in the input field. Both the field's change handler and tryActivate
    // write it, and both filter to digits and cut to six, so it never holds more than six digit
    // characters. remember keeps it across recompositions only, not across configuration changes
    // such as rotation.
    val codeState = remember { mutableStateOf("") }
    // Null hides the error line. A non-null value shows in red under the input field until the
    // next edit or a successful activation.
    val errorMessageState = remember { mutableStateOf<String?>(null) }

    // The field, the paste button and the unlock button all call this. It strips non-digits, keeps
    // the first six and writes the result back into codeState so the field shows what was checked.
    // It then either reports a short code or calls onActivateCode. For example, "12-34 56 9"
    // becomes "123456" and is submitted, while "12 34" becomes "1234" and only sets the length
    // error.
    fun tryActivate(raw: String) {
        val digits = raw.filter { it.isDigit() }.take(6)
        codeState.value = digits
        // Anything under six digits, including an empty field, stops here and never reaches the
        // callback.
        if (digits.length < 6) {
            errorMessageState.value = "Digite os 6 números da senha de ativação."
            return
        }
        // The callback's Boolean is the only feedback. On false the digits stay in the field so
        // the user can correct them, and the message quotes deviceId so the user sees which ID was
        // checked.
        val ok = onActivateCode(digits)
        if (!ok) {
            errorMessageState.value =
                "Senha inválida para o ID $deviceId. Confira os 6 números ou solicite via WhatsApp/Pix."
        } else {
            // Clearing the error on success leaves no stale red text if the screen stays visible.
            errorMessageState.value = null
        }
    }

    // The gradient sits on the outer Box rather than on the scrolling Column, so it stays fixed
    // while the content scrolls over it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF070B14), Color(0xFF0B1325), Color(0xFF050811))
                )
            )
    ) {
        // verticalScroll comes before padding, so the 18.dp inset belongs to the scrolled content
        // and moves with it. On short screens the buttons at the bottom of the card can still be
        // reached by scrolling.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Spacer(modifier = Modifier.height(6.dp))

            // Logomarca do app
            Image(
                painter = painterResource(id = R.drawable.brand_logo),
                contentDescription = "Logomarca BrochSafetyApp",
                modifier = Modifier
                    .size(86.dp)
                    .shadow(16.dp, CircleShape, spotColor = AlertAmberBright.copy(alpha = 0.45f))
                    .clip(CircleShape),
                contentScale = ContentScale.Fit
            )

            Text(
                text = "BrochSafetyApp".uppercase(),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 1.5.sp
                )
            )

            // Only the badge wording depends on isPendingPaidUpdate; the price shown is the same
            // in both modes.
            Badge3D(
                text = if (isPendingPaidUpdate) "NOVA ATUALIZAÇÃO V1 • R$ 4,99"
                else "ATIVAÇÃO ÚNICA • R$ 4,99 (SEM MENSALIDADE)",
                color = SafeGreenBright,
                icon = Icons.Default.Shield
            )

            // Every interactive element sits inside this card's content lambda, in the order the
            // user meets them: notice, device ID, payment key, code entry, then the request and
            // receipt actions.
            Card3D(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF141E33),
                borderColor = Color(0xFF0C1322),
                topColor = SafeGreenBright,
                content = {
                    // Bloco explicativo curto sobre a atualização
                    if (isPendingPaidUpdate) {
                        // Shown only in update mode. In first-activation mode the card starts
                        // directly with the device ID block.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = AlertAmberBright.copy(alpha = 0.16f),
                            border = BorderStroke(1.dp, AlertAmberBright.copy(alpha = 0.5f))
                        ) {
                            Text(
                                text = "Sua licença V1 foi liberada. Para continuar usando e atualizar o app agora (ou reinstalar em outro celular), registre seu ID do aparelho e solicite a senha dedicada da Fase 1.",
                                modifier = Modifier.padding(10.dp),
                                color = Color.White,
                                style = MaterialTheme.typography.bodySmall,
                                textAlign = TextAlign.Start
                            )
                        }
                    }

                    // Exibição do ID único do aparelho com botão para copiar
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xFF060B16),
                        border = BorderStroke(1.dp, Color(0xFF334155))
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Text(
                                text = "ID Único do Seu Aparelho",
                                color = Color(0xFF8AA5C2),
                                style = MaterialTheme.typography.labelSmall
                            )
                            // The ID is shown exactly as passed in, with no grouping or
                            // formatting, so it matches what the copy button puts on the
                            // clipboard.
                            Text(
                                text = deviceId,
                                color = Color.White,
                                style = MaterialTheme.typography.titleMedium.copy(
                                    fontFamily = FontFamily.Monospace,
                                    fontWeight = FontWeight.ExtraBold,
                                    letterSpacing = 1.sp
                                ),
                                textAlign = TextAlign.Center
                            )
                            // Copies the raw deviceId under a descriptive clip label, replacing
                            // whatever the clipboard held, then confirms with a short toast.
                            OutlinedButton(
                                onClick = {
                                    copyToClipboard(context, "ID do Aparelho", deviceId)
                                    Toast.makeText(context, "ID copiado para a área de transferência!", Toast.LENGTH_SHORT).show()
                                },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(10.dp),
                                border = BorderStroke(1.dp, SafeGreenBright.copy(alpha = 0.45f)),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = SafeGreenBright)
                            ) {
                                // No content description is given because the button text next to
                                // the icon already names the action for accessibility services.
                                Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(modifier = Modifier.size(6.dp))
                                Text("Copiar ID do Aparelho", fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }

                    // Botão de cópia rápida da chave Pix
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The whole surface is clickable rather than a single button, so a
                                // tap anywhere on the payment block copies the key.
                                copyToClipboard(context, "Chave Pix Loja Exemplo", "pix@pagamentos.example")
                                // The long toast repeats the copied key so the user can confirm it
                                // without pasting.
                                Toast.makeText(context, "Chave Pix copiada: pix@pagamentos.example", Toast.LENGTH_LONG).show()
                            },
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xFF064E3B).copy(alpha = 0.25f),
                        border = BorderStroke(1.dp, SafeGreenBright.copy(alpha = 0.45f))
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text(
                                text = "ENVIE O PIX PARA LIBERAR AS ROTAS FORMAIS:",
                                color = Color(0xFF9DB0C3),
                                style = MaterialTheme.typography.labelSmall
                            )
                            // The displayed key, the copied key, the toasts, the chat message and
                            // the email target are separate string literals. Changing the key
                            // means updating every one of them, and the same holds for the price
                            // text in the row below.
                            Text(
                                text = "pix@pagamentos.example",
                                color = SafeGreenBright,
                                style = MaterialTheme.typography.titleMedium.copy(
                                    fontWeight = FontWeight.Black
                                )
                            )
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Icon(Icons.Default.ContentCopy, contentDescription = null, tint = Color.White, modifier = Modifier.size(14.dp))
                                Text(
                                    text = "Valor: R$ 4,99 (Clique aqui para copiar a chave Pix)",
                                    color = Color.White,
                                    style = MaterialTheme.typography.bodySmall,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }

                    Text(
                        text = "Digite ou cole sua senha de 6 números:",
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFFCBD5E1),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )

                    BasicTextField(
                        value = codeState.value,
                        onValueChange = { value ->
                            val clean = value.filter { it.isDigit() }.take(6)
                            codeState.value = clean
                            errorMessageState.value = null
                            if (clean.length == 6) {
                                // Reaching six digits submits automatically, so a full code needs
                                // no button press. The field never holds more than six digits, so
                                // an extra keystroke after a rejected code is cut off by take(6)
                                // and resubmits the same six digits. The user has to delete a
                                // digit to change the code. Each edit first clears the error, and
                                // tryActivate may set it again.
                                tryActivate(clean)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        decorationBox = { inner ->
                            Surface(
                                color = Color(0xFF0B1016),
                                shape = RoundedCornerShape(14.dp),
                                border = BorderStroke(1.dp, Color(0xFF1C2636))
                            ) {
                                // The padding is inside the decoration, so the placeholder and the
                                // editable text get the same inset.
                                Box(modifier = Modifier.padding(vertical = 10.dp, horizontal = 16.dp)) {
                                    // The dot placeholder is drawn only while the field is blank.
                                    // codeState only ever holds digits, so blank here means empty.
                                    if (codeState.value.isBlank()) {
                                        Text(
                                            text = "••••••",
                                            color = Color(0xFF6E859F),
                                            style = MaterialTheme.typography.titleLarge,
                                            textAlign = TextAlign.Center,
                                            modifier = Modifier.fillMaxWidth()
                                        )
                                    }
                                    // inner() draws the editable text and cursor. It is called
                                    // after the placeholder so the real text is layered on top of
                                    // it inside the Box.
                                    inner()
                                }
                            }
                        }
                    )

                    errorMessageState.value?.let { error ->
                        Text(
                            text = error,
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFFFCA5A5),
                            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
                            textAlign = TextAlign.Center
                        )
                    }

                    OutlinedButton(
                        onClick = {
                            val pasted = readFromClipboard(context).filter { it.isDigit() }.take(6)
                            if (pasted.isNotEmpty()) {
                                // Any non-empty digit run is passed on, even if shorter than six,
                                // and tryActivate then reports the length error. For example, a
                                // clipboard holding "PIN: 12 34" yields "1234" and shows that
                                // error, while text with no digits gets the toast below instead. A
                                // successful paste replaces the field's contents, because
                                // tryActivate writes codeState.
                                tryActivate(pasted)
                            } else {
                                // Covers both an empty clipboard and a clip without any digit
                                // characters, since readFromClipboard returns an empty string when
                                // there is no clip.
                                Toast.makeText(context, "Copie os 6 números primeiro.", Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(1.dp, SafeGreenBright.copy(alpha = 0.45f))
                    ) {
                        Icon(Icons.Default.ContentPaste, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.size(8.dp))
                        Text("Colar Senha da Área de Transferência", fontWeight = FontWeight.Bold)
                    }

                    Button3D(
                        text = "LIBERAR ACESSO",
                        onClick = { tryActivate(codeState.value) },
                        modifier = Modifier.fillMaxWidth(),
                        baseColor = SafeGreenBright,
                        midTone = SafeGreen,
                        shadowColor = SafeGreenDeep,
                        icon = Icons.Default.LockOpen,
                        height = 54.dp
                    )

                    Button3D(
                        text = "Solicitar Senha no WhatsApp (PIX)",
                        onClick = {
                            val msg = "Olá! Quero ${if (isPendingPaidUpdate) "atualizar para a Versão 1" else "ativar minha licença única (R$ 4,99)"} do BrochSafetyApp.\nID do meu aparelho: $deviceId\nPIX: pix@pagamentos.example (R$ 4,99)"
                            val encoded = Uri.encode(msg)
                            val uri = Uri.parse("https://wa.me/5511999990000?text=$encoded")
                            val launched = runCatching {
                                // The message is built from isPendingPaidUpdate and deviceId and
                                // percent-encoded with Uri.encode, so line breaks and spaces
                                // survive inside the query parameter. startActivity throws when no
                                // app can handle the view intent, and runCatching turns that into
                                // launched = false instead of a crash.
                                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                            }.isSuccess
                            if (!launched) {
                                // If the chat cannot be opened, the payment key is copied instead,
                                // so the user can still pay.
                                copyToClipboard(context, "Chave Pix", "pix@pagamentos.example")
                                Toast.makeText(context, "Chave Pix copiada: pix@pagamentos.example", Toast.LENGTH_LONG).show()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        baseColor = RadioCyanBright,
                        midTone = RadioCyan,
                        shadowColor = RadioCyanDeep,
                        icon = Icons.AutoMirrored.Filled.Chat,
                        height = 48.dp,
                    )

                    OutlinedButton(
                        onClick = {
                            val subject = Uri.encode(
                                if (isPendingPaidUpdate) {
                                    "Comprovante PIX Atualização V1 - BrochSafetyApp ($deviceId)"
                                } else {
                                    "Comprovante PIX Ativação R$ 4,99 - BrochSafetyApp ($deviceId)"
                                }
                            )
                            val body = Uri.encode(
                                "Olá!\n\nSeguem os dados para liberação da senha de 6 números do BrochSafetyApp:\n" +
                                    "• ID do Aparelho: $deviceId\n" +
                                    "• Valor PIX: R$ 4,99\n" +
                                    "• Versão/Fase: V1\n\n" +
                                    "Comprovante em anexo. Obrigado!"
                            )
                            val intent = Intent(
                                Intent.ACTION_SENDTO,
                                Uri.parse("mailto:pix@pagamentos.example?subject=$subject&body=$body")
                            )
                            val launched = runCatching {
                                // Subject and body are each Uri.encode'd before being joined into
                                // the mailto URI, so the '&' between them is the only unencoded
                                // separator. ACTION_SENDTO with a mailto scheme targets email
                                // apps, and the chooser lets the user pick one each time. Any
                                // exception from startActivity is caught and treated as not
                                // launched.
                                context.startActivity(
                                    Intent.createChooser(intent, "Enviar comprovante por e-mail")
                                )
                            }.isSuccess
                            if (!launched) {
                                // The fallback copies the payment address so it can be pasted into
                                // a mail client by hand.
                                copyToClipboard(context, "E-mail Pix", "pix@pagamentos.example")
                                Toast.makeText(context, "E-mail copiado: pix@pagamentos.example", Toast.LENGTH_LONG).show()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(1.dp, Color(0xFF475569))
                    ) {
                        Icon(Icons.Default.Email, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.size(8.dp))
                        Text("Enviar Comprovante Pix por E-mail", fontWeight = FontWeight.Bold)
                    }
                }
            )

            Spacer(modifier = Modifier.weight(1f, fill = false))
            AnunciaCertoFooter()
        }
    }
}

/**
 * Every copy on this screen goes through here, and each one replaces the current primary clip and
 * discards what the user had copied before. The label only describes the clip; it is not part of
 * the copied text.
 */
private fun copyToClipboard(context: Context, label: String, text: String) {
    // getSystemService returns Any, so the result is cast to ClipboardManager before use.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

/**
 * Returns the first clipboard item as text, or an empty string when there is no clip or no text.
 * Callers therefore only need to check for emptiness. Only the item at index 0 is read; further
 * items in a multi-item clip are ignored.
 */
private fun readFromClipboard(context: Context): String {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val primaryClip = clipboard.primaryClip ?: return ""
    // coerceToText converts non-text items, such as a URI, into a text form, so the caller's digit
    // filter runs on whatever the item holds.
    val text = primaryClip.getItemAt(0)?.coerceToText(context)?.toString()
    return text ?: ""
}

/*
 * Carries an alert out of the phone: builds the alert text with a Google Maps link, hands it to
 * each family contact through WhatsApp (where installed) or GSM SMS, dials the primary contact and
 * posts high-priority notifications. It also creates, once in its constructor, every notification
 * channel the app posts to (SOS alerts, medication reminders and the fall monitoring service).
 * Every outgoing step is caught and logged, so a failed send never crashes the SOS path.
 */
package com.example.safetyapp.data.emergency

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.safetyapp.MainActivity
import com.example.safetyapp.R

class EmergencyDispatcher(context: Context) {

    private val appContext = context.applicationContext

    init {
        createNotificationChannels()
    }

    /** Texto do alerta, com o link do Google Maps quando há coordenadas. */
    fun buildEmergencyMessage(patientName: String, reason: String, lat: Double?, lng: Double?): String {
        val location = if (lat != null && lng != null) {
            "Localização: https://maps.google.com/?q=$lat,$lng"
        } else {
            "Localização GPS indisponível no momento."
        }
        return "SOS ALERTAFAMILIA: $patientName precisa de ajuda!\n" +
            "Motivo: $reason\n" +
            location
    }

    /**
     * Envia a mensagem a cada contato. Com allowGsmSmsWithoutWhatsApp (modo sem ligação), abre o
     * WhatsApp quando instalado e usa o SMS da operadora só onde ele falta; quando uma ligação está
     * sendo feita (false), todos recebem SMS da operadora e o WhatsApp fica na ação da notificação.
     * Números em branco são ignorados. Retorna quantas mensagens foram enviadas.
     */
    fun sendSmsToContacts(
        phoneNumbers: List<String>,
        message: String,
        allowGsmSmsWithoutWhatsApp: Boolean = true
    ): Int {
        var sent = 0
        val whatsAppPackage = installedWhatsAppPackage()
        phoneNumbers.filter { it.isNotBlank() }.forEach { phone ->
            try {
                if (whatsAppPackage != null && allowGsmSmsWithoutWhatsApp) {
                    val intent = buildWhatsAppIntent(phone, message).apply {
                        setPackage(whatsAppPackage)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    appContext.startActivity(intent)
                    sent++
                } else if (sendGsmSms(phone, message)) {
                    sent++
                }
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao enviar alerta para $phone: ${e.message}")
            }
        }
        return sent
    }

    /** Liga para o contato se a permissão CALL_PHONE foi concedida; retorna se a ligação começou. */
    fun initiateEmergencyCall(phone: String): Boolean {
        if (phone.isBlank()) return false
        val granted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            Log.w(TAG, "Permissão CALL_PHONE ausente: ligação de emergência não iniciada.")
            return false
        }
        return try {
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${phone.trim()}")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            appContext.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao iniciar ligação de emergência: ${e.message}")
            false
        }
    }

    /**
     * Notificação de alta prioridade; com targetPhone, ganha a ação "Enviar GPS no WhatsApp" com
     * smsText. Sem a permissão de notificações (API 33+), nada é exibido.
     */
    fun showHighPriorityNotification(
        notificationId: Int,
        title: String,
        message: String,
        targetPhone: String? = null,
        smsText: String? = null,
        channelId: String = SOS_CHANNEL_ID
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permissionGranted = ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!permissionGranted) return
        }

        try {
            val mainIntent = Intent(appContext, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val mainPending = PendingIntent.getActivity(
                appContext,
                notificationId,
                mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = NotificationCompat.Builder(appContext, channelId)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(mainPending)
                .setAutoCancel(true)

            if (!targetPhone.isNullOrBlank()) {
                val whatsAppIntent = buildWhatsAppIntent(targetPhone, smsText ?: message).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                val whatsAppPending = PendingIntent.getActivity(
                    appContext,
                    WHATSAPP_ACTION_REQUEST_OFFSET + notificationId,
                    whatsAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.addAction(0, "Enviar GPS no WhatsApp", whatsAppPending)
            }

            val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(notificationId, builder.build())
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao exibir notificação de emergência: ${e.message}")
        }
    }

    private fun createNotificationChannels() {
        runCatching {
            val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(SOS_CHANNEL_ID, "Alertas de Emergência (SOS)", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Alertas de SOS, quedas e saída da área segura."
                }
            )
            manager.createNotificationChannel(
                NotificationChannel(MEDICATION_CHANNEL_ID, "Lembretes de Remédios", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Hora do remédio e avisos de dose não confirmada."
                }
            )
            manager.createNotificationChannel(
                NotificationChannel(MONITORING_CHANNEL_ID, "Monitoramento de Quedas", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Aviso contínuo enquanto a detecção de quedas está ativa."
                }
            )
        }.onFailure { Log.w(TAG, "Falha ao criar canais de notificação: ${it.message}") }
    }

    /** Abre a conversa do WhatsApp com o contato e o texto já preenchido. */
    private fun buildWhatsAppIntent(phone: String, text: String): Intent =
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://api.whatsapp.com/send?phone=${whatsAppNumber(phone)}&text=${Uri.encode(text)}")
        )

    /** Só dígitos; números brasileiros sem DDI (10 ou 11 dígitos) recebem o 55. */
    private fun whatsAppNumber(phone: String): String {
        val digits = phone.filter { it.isDigit() }
        return if (digits.length == 10 || digits.length == 11) "55$digits" else digits
    }

    private fun installedWhatsAppPackage(): String? =
        WHATSAPP_PACKAGES.firstOrNull { pkg ->
            runCatching { appContext.packageManager.getPackageInfo(pkg, 0) }.isSuccess
        }

    private fun sendGsmSms(phone: String, message: String): Boolean {
        val granted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            Log.w(TAG, "Permissão SEND_SMS ausente: SMS não enviado.")
            return false
        }
        @Suppress("DEPRECATION")
        val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appContext.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
        } else {
            SmsManager.getDefault()
        }
        val parts = smsManager.divideMessage(message)
        if (parts.size > 1) {
            smsManager.sendMultipartTextMessage(phone.trim(), null, parts, null, null)
        } else {
            smsManager.sendTextMessage(phone.trim(), null, message, null, null)
        }
        return true
    }

    companion object {
        private const val TAG = "EmergencyDispatcher"
        const val SOS_CHANNEL_ID = "safety_channel_sos"
        const val MEDICATION_CHANNEL_ID = "safety_channel_medication"
        const val MONITORING_CHANNEL_ID = "safety_channel_monitoring"
        private const val WHATSAPP_ACTION_REQUEST_OFFSET = 50000
        private val WHATSAPP_PACKAGES = listOf("com.whatsapp", "com.whatsapp.w4b")
    }
}

/*
 * Fixed brand, contact, price and version constants. The version phase and the reminder interval
 * in days are numbers, and the rest are display strings.
 */
package com.example.safetyapp.data.licensing

object CommercialConfig {
    const val BRAND_NAME = "SafetyApp"
    const val WHATSAPP_NUMBER = "5500000000000"
    const val PIX_KEY = "suporte@loja.example"
    const val SUPPORT_EMAIL = "suporte@loja.example"
    const val SITE_FOOTER = "loja.example/safetyapp"

    const val CURRENT_VERSION_PHASE = 1

    const val ACTIVATION_PRICE = "R$ 4,99"

    // 180 dias (6 meses) para a mensagem de atualização.
    const val UPDATE_REMINDER_DAYS = 180L
}

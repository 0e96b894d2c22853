/*
 * Defines the app's fixed palette as Compose colors. They are grouped into blue, red, green, cyan
 * and amber families with bright, deep and container shades, plus light and dark surface and card
 * tones. Theme.kt maps them into Material color schemes.
 */
package com.example.safetyapp.presentation.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB, and the leading FF makes each color fully opaque. The two card borders
 * below are the only exceptions.
 */
val TrustBlue = Color(0xFF1D4ED8)
val TrustBlueLight = Color(0xFF3B82F6)
val TrustBlueGlow = Color(0xFF60A5FA)
val TrustBlueDeep = Color(0xFF1E3A8A)
val TrustBlueContainer = Color(0xFFDBEAFE)
val OnTrustBlueContainer = Color(0xFF0A1F44)

val EmergencyRed = Color(0xFFDC2626)
val EmergencyRedBright = Color(0xFFEF4444)
val EmergencyRedDeep = Color(0xFF991B1B)
val EmergencyRedContainer = Color(0xFFFEE2E2)
val OnEmergencyRedContainer = Color(0xFF450A0A)

val SafeGreen = Color(0xFF059669)
val SafeGreenBright = Color(0xFF10B981)
val SafeGreenDeep = Color(0xFF065F46)
val SafeGreenContainer = Color(0xFFD1FAE5)
val OnSafeGreenContainer = Color(0xFF022C22)

val RadioCyan = Color(0xFF0891B2)
val RadioCyanBright = Color(0xFF06B6D4)
val RadioCyanDeep = Color(0xFF155E75)

val AlertAmber = Color(0xFFD97706)
val AlertAmberBright = Color(0xFFF59E0B)
val AlertAmberDeep = Color(0xFF92400E)
val AlertAmberContainer = Color(0xFFFEF3C7)

val SurfaceLight = Color(0xFFEEF4FB)

val CardLightTop = Color(0xFFFFFFFF)
val CardLightBottom = Color(0xFFF1F5F9)

val SurfaceDark = Color(0xFF080E1A)
val CardDark = Color(0xFF131D31)

val CardDarkTop = Color(0xFF1C2942)
val CardDarkBottom = Color(0xFF0F172A)

/**
 * Alpha 0x33 is 51/255, about 20% opaque, so this white only faintly lightens what lies behind it.
 */
val CardBorderLight = Color(0x33FFFFFF)
/**
 * Alpha 0x22 is 34/255, about 13% opaque, over a dark slate base.
 */
val CardBorderDark = Color(0x220F172A)

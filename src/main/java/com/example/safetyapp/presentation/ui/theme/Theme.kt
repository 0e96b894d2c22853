/*
 * Picks the Material 3 color scheme and wraps content in MaterialTheme. Wallpaper-based dynamic
 * color is used only when requested on Android 12 (API 31) or later. Otherwise one of two fixed
 * schemes built from the Color.kt palette is used, and SafetyTypography is always applied.
 */
package com.example.safetyapp.presentation.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Roles left unset, such as onTertiaryContainer, onBackground and onSurface, keep the
 * lightColorScheme defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = TrustBlue,
    onPrimary = Color.White,
    primaryContainer = TrustBlueContainer,
    onPrimaryContainer = OnTrustBlueContainer,
    secondary = SafeGreen,
    onSecondary = Color.White,
    secondaryContainer = SafeGreenContainer,
    onSecondaryContainer = OnSafeGreenContainer,
    tertiary = RadioCyan,
    onTertiary = Color.White,
    tertiaryContainer = AlertAmberContainer,
    background = SurfaceLight,
    surface = Color.White,
    surfaceVariant = Color(0xFFE2E8F0),
    error = EmergencyRed,
    onError = Color.White,
    errorContainer = EmergencyRedContainer,
    onErrorContainer = OnEmergencyRedContainer,
)

/**
 * Accents use the brighter shades and containers the deep shades, with white text on most
 * containers.
 */
private val DarkColorScheme = darkColorScheme(
    primary = TrustBlueLight,
    onPrimary = Color.White,
    primaryContainer = TrustBlueDeep,
    onPrimaryContainer = Color.White,
    secondary = SafeGreenBright,
    onSecondary = OnSafeGreenContainer,
    secondaryContainer = SafeGreenDeep,
    onSecondaryContainer = Color.White,
    tertiary = RadioCyanBright,
    onTertiary = Color(0xFF042F2E),
    tertiaryContainer = RadioCyanDeep,
    background = SurfaceDark,
    surface = CardDark,
    surfaceVariant = Color(0xFF1E293B),
    error = EmergencyRedBright,
    onError = Color.White,
    errorContainer = EmergencyRedDeep,
    onErrorContainer = Color.White,
)

@Composable
fun SafetyAppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The dynamic branch is checked first. With dynamicColor true on API 31+, darkTheme only
    // chooses between dynamic dark and light, and the fixed schemes are skipped.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The dynamic scheme functions need a Context to read the system colors.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // Reached when dynamicColor is false, which is the default, or below API 31. For example,
        // a dark system theme on API 30 with dynamicColor true still gets DarkColorScheme.
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    MaterialTheme(colorScheme = colorScheme, typography = SafetyTypography, content = content)
}

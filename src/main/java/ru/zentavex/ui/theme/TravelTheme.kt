package ru.zentavex.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.zentavex.features.profile.ThemeMode

/**
 * Forest greens of the home card with the warm board tones as secondary colours.
 */
private val light = lightColorScheme(
    primary = Color(0xFF236957),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD5F3E4),
    onPrimaryContainer = Color(0xFF11382B),
    secondary = Color(0xFFB86A36),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFF6DFC0),
    onSecondaryContainer = Color(0xFF231911),
    background = Color(0xFFF7F4EC),
    onBackground = Color(0xFF1A1C1A),
    surface = Color(0xFFFFFBF4),
    onSurface = Color(0xFF1A1C1A),
    surfaceVariant = Color(0xFFE1E9E3),
    onSurfaceVariant = Color(0xFF414944),
)

private val dark = darkColorScheme(
    primary = Color(0xFF8FD5BA),
    onPrimary = Color(0xFF00382A),
    primaryContainer = Color(0xFF124239),
    onPrimaryContainer = Color(0xFFD5F3E4),
    secondary = Color(0xFFF0B98C),
    onSecondary = Color(0xFF4A2810),
    secondaryContainer = Color(0xFF6B4024),
    onSecondaryContainer = Color(0xFFF6DFC0),
    background = Color(0xFF101513),
    onBackground = Color(0xFFE1E4E0),
    surface = Color(0xFF181E1B),
    onSurface = Color(0xFFE1E4E0),
    surfaceVariant = Color(0xFF2C3631),
    onSurfaceVariant = Color(0xFFC0C9C3),
)

/**
 * SYSTEM follows the device's dark mode and switches with it; LIGHT and DARK are fixed.
 */
@Composable
fun TravelTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    val darkMode = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    MaterialTheme(colorScheme = if (darkMode) dark else light, content = content)
}

/*
 * Builds the app's Material 3 theme. Two color schemes mix the palette colors with extra literal
 * shades. A composable picks one of them and applies it, together with the shared typography, to
 * its content.
 */
package net.brareren.everdone.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The dark scheme puts copper-light accents on near-black surfaces, with Paper text. Any slot not
 * listed keeps the default from darkColorScheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = CopperLight,
    onPrimary = Color(0xFF2A1A0D),
    primaryContainer = Color(0xFF3A2B20),
    onPrimaryContainer = Color(0xFFF3D7AF),
    inversePrimary = Copper,
    secondary = Sand,
    onSecondary = Color(0xFF282019),
    secondaryContainer = Color(0xFF302B26),
    onSecondaryContainer = Color(0xFFE7D7C6),
    background = NightInk,
    onBackground = Paper,
    surface = NightSurface,
    onSurface = Paper,
    surfaceVariant = Color(0xFF242525),
    onSurfaceVariant = Color(0xFFBDB6AD),
    outline = Color(0xFF3B3935),
    surfaceContainer = Color(0xFF202120),
    surfaceContainerHigh = Color(0xFF282927),
)

/**
 * The light scheme uses Copper for both primary and secondary, with white text on it. Ink text
 * sits on the Paper background and surface.
 */
private val LightColorScheme = lightColorScheme(
    primary = Copper,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFF0DBC5),
    onPrimaryContainer = Color(0xFF382312),
    secondary = Copper,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8DDD2),
    onSecondaryContainer = Ink,
    background = Paper,
    onBackground = Ink,
    surface = Paper,
    onSurface = Ink,
    surfaceVariant = Color(0xFFECE6DF),
    onSurfaceVariant = Color(0xFF665E56),
    outline = Color(0xFFB9ADA2),
    surfaceContainer = Color(0xFFF1EBE3),
    surfaceContainerHigh = Color(0xFFEDE6DE),
)

@Composable
fun EverdoneTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only the color scheme depends on darkTheme. The same typography is used in both modes, and
    // shapes keep the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = Typography,
        content = content,
    )
}

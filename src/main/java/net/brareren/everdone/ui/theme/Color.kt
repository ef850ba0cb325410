/*
 * Named opaque ARGB colors, shared by the light and dark color schemes in the theme.
 */
package net.brareren.everdone.ui.theme

import androidx.compose.ui.graphics.Color

val CopperLight = Color(0xFFE0B476)
val Sand = Color(0xFFD9C7B2)
val NightInk = Color(0xFF101112)
val NightSurface = Color(0xFF1A1B1B)
val Copper = Color(0xFF9A6533)
val Paper = Color(0xFFF5F0E9)
val Ink = Color(0xFF201D19)

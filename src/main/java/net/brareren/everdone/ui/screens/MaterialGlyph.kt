package net.brareren.everdone.ui.screens

import android.content.Context
import net.brareren.everdone.R

/**
 * As a data class, glyphs with matching name and text compare equal.
 */
data class MaterialGlyph(
    val name: String,
    val text: String,
)

/**
 * The glyphs of the Material Icons font (res font/material_icons_regular) by icon name, read from
 * raw/material_icons_codepoints, a "name hexcodepoint" pair a line. Each value is the text that
 * draws the icon in that font.
 */
internal fun glyphs(context: Context): Map<String, String> =
    context.resources.openRawResource(R.raw.material_icons_codepoints).bufferedReader().useLines { lines ->
        lines.mapNotNull { line ->
            val (name, codepoint) = line.trim().split(' ').takeIf { it.size == 2 } ?: return@mapNotNull null
            codepoint.toIntOrNull(16)?.let { MaterialGlyph(name, String(Character.toChars(it))) }
        }.associate { it.name to it.text }
    }

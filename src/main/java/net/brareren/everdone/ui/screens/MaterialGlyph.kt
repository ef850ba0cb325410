package net.brareren.everdone.ui.screens

/**
 * As a data class, glyphs with matching name and text compare equal.
 */
data class MaterialGlyph(
    val name: String,
    val text: String,
)

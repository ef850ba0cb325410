package net.brareren.everdone.ui.screens

/**
 * Not a data class, so equality compares references, not busy and open.
 */
class PhotoSelection(
    val busy: Boolean,
    val open: () -> Unit
)

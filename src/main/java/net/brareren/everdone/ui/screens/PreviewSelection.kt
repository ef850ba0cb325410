/*
 * Flags which fields a preview includes; skill indexes default to none.
 */
package net.brareren.everdone.ui.screens

data class PreviewSelection(
    val title: Boolean,
    val story: Boolean,
    val date: Boolean,
    val category: Boolean,
    val skillIndexes: Set<Int> = emptySet()
)

/*
 * Records which suggestion fields and skill indexes are shown.
 */
package net.brareren.everdone.ui.screens

data class VisibleSuggestions(
    val title: Boolean,
    val story: Boolean,
    val date: Boolean,
    val category: Boolean,
    val skillIndexes: Set<Int>,
) {
    /**
     * True only when no flag is set and no skill index remains.
     */
    val empty: Boolean
        get() = !title && !story && !date && !category && skillIndexes.isEmpty()
}

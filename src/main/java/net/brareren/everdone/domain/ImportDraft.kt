/*
 * Holds one editable import row; skills start empty and the row starts selected.
 */
package net.brareren.everdone.domain

data class ImportDraft(
    val title: String,
    val category: String,
    val skills: String = "",
    val selected: Boolean = true,
)

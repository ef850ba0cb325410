package net.brareren.everdone.ui.screens

import androidx.compose.runtime.MutableState

import net.brareren.everdone.domain.ImportDraft

/** Replaces the draft at [index] with a copy carrying the new selected flag. */
internal class ImportScreenSelectedChange(
    private val draftsState: MutableState<List<ImportDraft>>,
    private val index: Int,
    private val draft: ImportDraft,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        // A new list is assigned, never mutated in place; other fields come from the captured
        // draft.
        draftsState.value =
            draftsState.value.toMutableList().also { l -> l[index] = draft.copy(selected = selected) }
    }
}

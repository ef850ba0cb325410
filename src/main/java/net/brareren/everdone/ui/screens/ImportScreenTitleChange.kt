package net.brareren.everdone.ui.screens

import androidx.compose.runtime.MutableState

import net.brareren.everdone.domain.ImportDraft

/** Replaces the draft at [index] with a copy carrying the new title. */
internal class ImportScreenTitleChange(
    private val draftsState: MutableState<List<ImportDraft>>,
    private val index: Int,
    private val draft: ImportDraft,
) : (String) -> Unit {
    override fun invoke(title: String) {
        // Copies the list before writing; throws if index is past the list end.
        draftsState.value =
            draftsState.value.toMutableList().also { l -> l[index] = draft.copy(title = title) }
    }
}

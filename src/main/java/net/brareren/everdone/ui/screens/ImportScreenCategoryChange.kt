package net.brareren.everdone.ui.screens

import androidx.compose.runtime.MutableState

import net.brareren.everdone.domain.ImportDraft

/** Replaces the draft at [index] with a copy carrying the new category. */
internal class ImportScreenCategoryChange(
    private val draftsState: MutableState<List<ImportDraft>>,
    private val index: Int,
    private val draft: ImportDraft,
) : (String) -> Unit {
    override fun invoke(category: String) {
        // A new list is assigned so the state sees a change; index must exist.
        draftsState.value =
            draftsState.value.toMutableList().also { l -> l[index] = draft.copy(category = category) }
    }
}

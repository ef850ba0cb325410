package net.brareren.everdone.ui.screens

import androidx.compose.runtime.MutableState

import net.brareren.everdone.domain.ImportDraft

/** Replaces the draft at [index] with a copy carrying the new skills text, unless [busy]. */
internal class ImportScreenSkillsChange(
    private val busy: Boolean,
    private val draftsState: MutableState<List<ImportDraft>>,
    private val index: Int,
    private val draft: ImportDraft,
) : (String) -> Unit {
    override fun invoke(skills: String) {
        // While busy the edit is dropped. Otherwise the list is copied, and index must be in
        // range.
        if (!busy) draftsState.value =
            draftsState.value.toMutableList().also { l -> l[index] = draft.copy(skills = skills) }
    }
}

/*
 * Deletes one draft by position from the shared draft list.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.runtime.MutableState

import net.brareren.everdone.domain.ImportDraft

/** Removes the draft at [index] from the list. */
internal class ImportScreenRemoveDraft(
    private val draftsState: MutableState<List<ImportDraft>>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // An index outside the list removes nothing but still stores a new list.
        draftsState.value = draftsState.value.filterIndexed { i, _ -> i != index }
    }
}

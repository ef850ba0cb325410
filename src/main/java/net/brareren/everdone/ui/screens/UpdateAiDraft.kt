/*
 * Applies a transform to one AI draft by copying the list, replacing the entry at index and
 * assigning the new list, so the state holds a new list object.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.runtime.MutableState
import net.brareren.everdone.ai.BulkImportDraft

internal class UpdateAiDraft(
    private val aiDrafts: MutableState<List<BulkImportDraft>>,
    private val index: Int,
) : ((BulkImportDraft) -> BulkImportDraft) -> Unit {
    override fun invoke(update: (BulkImportDraft) -> BulkImportDraft) {
        val next = aiDrafts.value.toMutableList()
        next[index] = update(next[index])
        aiDrafts.value = next
    }
}

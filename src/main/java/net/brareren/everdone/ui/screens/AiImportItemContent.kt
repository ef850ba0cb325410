/*
 * Renders one row of a lazy list of AI-suggested drafts. It takes the draft and duplicate hint at
 * the same index, builds per-index callbacks over the shared aiDrafts and datePickerIndex states,
 * and passes everything to AiImportCard, which is disabled while busy.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import net.brareren.everdone.ai.BulkImportDraft
import net.brareren.everdone.domain.ImportDuplicateHint

internal class AiImportItemContent(
    private val items: List<BulkImportDraft>,
    private val duplicateHints: List<ImportDuplicateHint>,
    private val knownCategories: List<String>,
    private val knownSkills: List<String>,
    private val busy: Boolean,
    private val aiDrafts: MutableState<List<BulkImportDraft>>,
    private val datePickerIndex: MutableState<Int?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // The hint is matched to its draft by position, so duplicateHints must have an entry for
        // every index of items.
        val hint = duplicateHints[i]
        // remember(i) keeps the same callbacks across recompositions and rebuilds them only when
        // the row index changes.
        val onChange: ((BulkImportDraft) -> BulkImportDraft) -> Unit = remember(i) { UpdateAiDraft(aiDrafts, i) }
        val onDatePick: () -> Unit = remember(i) { OpenDatePicker(i, datePickerIndex) }
        AiImportCard(
            item = item,
            duplicateHint = hint,
            knownCategories = knownCategories,
            knownSkills = knownSkills,
            enabled = !busy,
            onChange = onChange,
            onDatePickRequested = onDatePick,
            index = i
        )
    }
}

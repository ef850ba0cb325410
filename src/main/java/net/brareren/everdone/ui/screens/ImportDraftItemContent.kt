/*
 * Renders one row of a lazy list of import drafts as an outlined card. The shared drafts state,
 * the index and the full hint list go to ImportDraftRow, which works out its own entry by index.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import net.brareren.everdone.domain.ImportDraft
import net.brareren.everdone.domain.ImportDuplicateHint

internal class ImportDraftItemContent(
    private val items: List<ImportDraft>,
    private val busy: Boolean,
    private val drafts: MutableState<List<ImportDraft>>,
    private val knownCategories: List<String>,
    private val duplicateHints: List<ImportDuplicateHint>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val draft = items[i]
        // ImportDraftRow is built first and then invoked with the card's ColumnScope receiver, so
        // the row lays out inside the card.
        OutlinedCard(
            content = { ImportDraftRow(
                draft = draft,
                busy = busy,
                drafts = drafts,
                index = i,
                knownCategories = knownCategories,
                duplicateHints = duplicateHints
            )(this) }
        )
    }
}

/*
 * Draws one import draft as a card of controls and sends every edit back into the shared drafts
 * state through small callback objects, each built for this draft and index. Each callback is
 * remembered against its inputs, so a new one is made whenever the list, the position or the draft
 * value changes. While busy, every control is disabled except the category picker. The duplicate
 * badge reads duplicateHints at the same index as drafts, so that list needs an entry for every
 * draft position.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.brareren.everdone.R
import net.brareren.everdone.domain.ImportDraft
import net.brareren.everdone.domain.ImportDuplicateHint

/**
 * The label lambdas are read once at file level and shared by every row, so they are not rebuilt
 * on each composition.
 */
private val titleLabel = ComposableSingletonsImportScreen.achievementFieldText
private val skillsLabel = ComposableSingletonsImportScreen.skillsHintText
private val buttonLabel = ComposableSingletonsImportScreen.importRemoveRowButton

// One editable card per parsed import draft: selection, title, category,
// skills and a remove button.
internal class ImportDraftRow(
    private val draft: ImportDraft,
    private val busy: Boolean,
    private val drafts: MutableState<List<ImportDraft>>,
    private val index: Int,
    private val knownCategories: List<String>,
    private val duplicateHints: List<ImportDuplicateHint>,
) {

    @Composable operator fun invoke(scope: ColumnScope) {
        // Keying on draft as well as index means an edit that replaces this draft in the list
        // produces a fresh callback that holds the new value.
        val onSelected = remember(drafts, index, draft) { ImportScreenSelectedChange(drafts, index, draft) }
        val onTitleChanged = remember(drafts, index, draft) { ImportScreenTitleChange(drafts, index, draft) }
        // Merges the known categories with the category of every draft, so a category typed in one
        // row is offered in the others; repeats are kept, e.g. known ["Work"] plus drafts ["Work",
        // "Home"] gives ["Work", "Work", "Home"].
        val categories = knownCategories + drafts.value.map { it.category }
        // Also keyed on busy; CategoryPicker itself is given no enabled flag.
        val onCategoryChanged = remember(busy, drafts, index, draft) { ImportScreenCategoryChange(drafts, index, draft) }
        // Unlike the other callbacks, this one also receives busy itself.
        val onSkillsChanged = remember(busy, drafts, index, draft) { ImportScreenSkillsChange(busy, drafts, index, draft) }
        // Removal needs only the position, so draft is left out of the keys.
        val onRemove = remember(drafts, index) { ImportScreenRemoveDraft(drafts, index) }
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The index in the test tag ties each checkbox to its place in the list.
                Checkbox(
                    checked = draft.selected,
                    onCheckedChange = onSelected,
                    enabled = !busy,
                    modifier = Modifier.testTag("local-import-select-$index"),
                )
                // No duplicate badge when the hint is None.
                val hint = duplicateHints[index]
                // Any hint other than Exact, and other than None, shows the possible-duplicate
                // text.
                if (hint != ImportDuplicateHint.None) {
                    Text(
                        text = stringResource(
                            if (hint == ImportDuplicateHint.Exact) {
                                R.string.import_duplicate_exact
                            } else {
                                R.string.import_duplicate_possible
                            },
                        ),
                        modifier = Modifier.testTag("local-import-duplicate-$index"),
                    )
                }
            }
            // A title that is blank or only whitespace, such as "  ", is flagged as an error but
            // can still be edited.
            OutlinedTextField(
                value = draft.title,
                onValueChange = onTitleChanged,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                label = titleLabel,
                isError = draft.title.isBlank(),
            )
            CategoryPicker(
                value = draft.category,
                knownPaths = categories,
                onChange = onCategoryChanged,
            )
            OutlinedTextField(
                value = draft.skills,
                onValueChange = onSkillsChanged,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                label = skillsLabel,
            )
            TextButton(
                onClick = onRemove,
                enabled = !busy,
                content = buttonLabel,
            )
        }
    }
}

/*
 * Renders one skill name, taken from items by its position, as a full-width clickable row in a
 * lazy list. A click hands onChange an updater that appends a BulkSkillDraft for that name, with
 * false as its second argument, and then sets the shared addingSkill flag to false.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.brareren.everdone.ai.BulkImportDraft
import net.brareren.everdone.ai.BulkSkillDraft

/** Row of the skill list; a click adds the skill to the draft and clears the adding-skill flag. */
class AddSkillItemContent(
    private val items: List<String>,
    private val onChange: ((BulkImportDraft) -> BulkImportDraft) -> Unit,
    private val addingSkill: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside items.
        val name = items[i]
        // Keyed on onChange and name, so recomposing with the same pair keeps the same click
        // lambda.
        val onClick: () -> Unit = remember(onChange, name) {
            {
                // onChange gets a function, so the new skill is appended to whichever draft the
                // caller passes in.
                onChange { d -> d.copy(skills = d.skills + BulkSkillDraft(name, false)) }
                addingSkill.value = false
            }
        }
        Text(
            text = name,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(12.dp),
        )
    }
}

package net.brareren.everdone.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.brareren.everdone.data.SkillEntity
import net.brareren.everdone.domain.SkillsReadModel

class TaxonomyMergeTargetItemContent(
    private val items: List<SkillEntity>,
    private val model: SkillsReadModel,
    private val mergeTarget: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val skill = items[index]
        // A skill the model does not know shows zero evidence. Selecting stores the whole skill
        // rather than its id, and the handler is remembered per state and skill.
        SkillManagementRow(
            skill = skill,
            evidenceCount = model.skill(skill.id)?.evidenceCount ?: 0,
            onSelect = remember(mergeTarget, skill) { { mergeTarget.value = skill } },
        )
    }
}

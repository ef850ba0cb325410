package net.brareren.everdone.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.brareren.everdone.data.SkillEntity
import net.brareren.everdone.domain.SkillsReadModel

class TaxonomySkillItemContent(
    private val items: List<SkillEntity>,
    private val model: SkillsReadModel,
    private val targetId: MutableState<Any?>,
    private val action: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val skill = items[index]
        // A skill the model does not know shows zero evidence. The select handler is remembered on
        // both states and the skill, so it is rebuilt only when one of them changes.
        SkillManagementRow(
            skill = skill,
            evidenceCount = model.skill(skill.id)?.evidenceCount ?: 0,
            onSelect = remember(targetId, skill, action) {
                {
                    targetId.value = skill.id
                    // Choosing a new target always clears any pending action.
                    action.value = null
                }
            },
        )
    }
}

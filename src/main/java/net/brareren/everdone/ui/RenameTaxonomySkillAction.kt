package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.data.SkillEntity

/**
 * Renames a skill; returns the skill whose name clashes, or null once renamed.
 */
internal class RenameTaxonomySkillAction(
    private val model: EverdoneViewModel,
) {
    suspend operator fun invoke(
        skillId: Long,
        name: String,
    ): SkillEntity? {
        return model.renameTaxonomySkill(skillId, name)
    }
}

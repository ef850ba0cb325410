/*
 * Suspending wrapper that forwards a skill id to the view model's skill deletion.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel

internal class DeleteTaxonomySkillAction(
    private val model: EverdoneViewModel,
) {
    suspend operator fun invoke(skillId: Long) {
        model.deleteTaxonomySkill(skillId)
    }
}

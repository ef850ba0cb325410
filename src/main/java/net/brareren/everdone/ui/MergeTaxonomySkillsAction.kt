/*
 * Suspending wrapper that passes source and target skill ids, in that order, to the view model's
 * merge.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel

internal class MergeTaxonomySkillsAction(
    private val model: EverdoneViewModel,
) {
    suspend operator fun invoke(
        sourceId: Long,
        targetId: Long,
    ) {
        model.mergeTaxonomySkills(sourceId, targetId)
    }
}

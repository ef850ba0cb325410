/*
 * Folds a source skill into a different, existing target skill: it moves the skill links to the
 * target, reuses the source's appearance only when the target has none, then deletes the source's
 * appearance and the skill itself.
 */
package net.brareren.everdone.domain

import net.brareren.everdone.data.AppearanceKeys

internal suspend fun mergeSkills(
    repository: EverdoneRepository,
    sourceSkillId: Long,
    targetSkillId: Long,
) {
    require(sourceSkillId != targetSkillId)
    val skills = repository.dao.allSkills()
    require(skills.any { it.id == sourceSkillId })
    require(skills.any { it.id == targetSkillId })
    repository.dao.transferSkillLinks(sourceSkillId, targetSkillId)
    val appearances = repository.dao.allAppearances().associateBy { it.nodeId }
    val sourceKey = AppearanceKeys.skill(sourceSkillId)
    val targetKey = AppearanceKeys.skill(targetSkillId)
    // An appearance the target already has is kept, and the source's appearance is then discarded.
    if (targetKey !in appearances) appearances[sourceKey]?.let {
        repository.dao.saveNodeAppearance(it.copy(nodeId = targetKey))
    }
    repository.dao.deleteAppearance(sourceKey)
    repository.dao.deleteSkill(sourceSkillId)
}

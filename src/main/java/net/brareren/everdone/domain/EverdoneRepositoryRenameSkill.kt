/*
 * Renames a skill unless any other skill already has the same name key. Skills have no parent
 * scope, so the clash is checked across all of them. It returns the clashing skill, or null once
 * the trimmed name and key are stored.
 */
package net.brareren.everdone.domain

import net.brareren.everdone.data.SkillEntity
import net.brareren.everdone.data.TaxonomyNames

internal suspend fun renameSkill(
    repository: EverdoneRepository,
    id: Long,
    name: String,
): SkillEntity? {
    require(TaxonomyNames.key(name).isNotEmpty()) { "Skill name must not be blank" }
    val skills = repository.dao.allSkills()
    require(skills.any { it.id == id })
    val duplicate = skills.find { it.id != id && it.nameKey == TaxonomyNames.key(name) }
    if (duplicate != null) return duplicate
    repository.dao.renameSkill(id, name.trim(), TaxonomyNames.key(name))
    return null
}

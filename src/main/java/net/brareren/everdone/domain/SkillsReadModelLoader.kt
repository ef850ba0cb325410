/*
 * Reads every category, skill, achievement and skill link, and builds the read model from them.
 */
package net.brareren.everdone.domain

internal suspend fun loadSkillsReadModel(repository: EverdoneRepository): SkillsReadModel {
    // The four reads run as separate calls; SkillsReadModelCollector wraps this function in one
    // transaction.
    val categories = repository.dao.allCategories()
    val skills = repository.dao.allSkills()
    val achievements = repository.dao.allAchievements()
    val links = repository.dao.allSkillLinks()
    return SkillsReadModel.build(categories, skills, achievements, links)
}

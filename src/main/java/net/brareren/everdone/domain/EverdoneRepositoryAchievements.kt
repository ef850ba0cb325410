/*
 * Reads all achievements, categories, skills and skill links from the DAO and joins them through
 * AchievementDetailsIndex.build into detailed achievements.
 */
package net.brareren.everdone.domain

internal suspend fun loadAchievements(repository: EverdoneRepository): List<AchievementWithDetails> =
    AchievementDetailsIndex.build(
        achievements = repository.dao.allAchievements(),
        categories = repository.dao.allCategories(),
        skills = repository.dao.allSkills(),
        links = repository.dao.allSkillLinks(),
    )

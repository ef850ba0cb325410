/*
 * Joins achievement rows with their category paths and linked skills to make
 * AchievementWithDetails values. Lookup maps are built once per call, and category paths come from
 * a CategoryIndex over the given categories.
 */
package net.brareren.everdone.domain

import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.AchievementSkillCrossRef
import net.brareren.everdone.data.CategoryEntity
import net.brareren.everdone.data.CategoryIndex
import net.brareren.everdone.data.SkillEntity

object AchievementDetailsIndex {
    fun build(
        achievements: List<AchievementEntity>,
        categories: List<CategoryEntity>,
        skills: List<SkillEntity>,
        links: List<AchievementSkillCrossRef>
    ): List<AchievementWithDetails> {
        val index = CategoryIndex(categories)
        val skillsById = skills.associateBy { it.id }
        // Maps each achievement id to its skill ids. Achievements with no links get an empty list,
        // and skill ids not found in skills are dropped.
        val skillIdsByAchievement = links.groupBy(
            AchievementSkillCrossRef::achievementId,
            AchievementSkillCrossRef::skillId
        )

        return achievements.map { achievement ->
            AchievementWithDetails(
                achievement = achievement,
                categoryPath = index.path(achievement.categoryId),
                skills = skillIdsByAchievement[achievement.id]?.mapNotNull { skillsById[it] } ?: emptyList()
            )
        }
    }

    fun pathOf(categories: List<CategoryEntity>, categoryId: Long?): List<CategoryEntity> =
        CategoryIndex(categories).path(categoryId)
}

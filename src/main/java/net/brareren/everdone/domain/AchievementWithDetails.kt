/*
 * Wraps an achievement row with its resolved category path and skills, and exposes the row's
 * fields through getters that read from it. Derived values are computed again on each access, so
 * they follow the current path and skill lists.
 */
package net.brareren.everdone.domain

import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.CategoryEntity
import net.brareren.everdone.data.SkillEntity
import net.brareren.everdone.data.TaxonomyNames

data class AchievementWithDetails(
    val achievement: AchievementEntity,
    val categoryPath: List<CategoryEntity>,
    val skills: List<SkillEntity>
) {
    val id: Long
        get() = achievement.id
    val title: String
        get() = achievement.title
    val description: String
        get() = achievement.description
    /**
     * Null when the achievement has no date; otherwise it is the year, whatever the date's
     * precision.
     */
    val year: Int?
        get() = achievement.date?.year
    val coverUri: String?
        get() = achievement.coverUri
    val importance: Int
        get() = achievement.importance
    val favorite: Boolean
        get() = achievement.favorite
    val createdAt: Long
        get() = achievement.createdAt
    val updatedAt: Long
        get() = achievement.updatedAt
    val categoryId: Long?
        get() = achievement.categoryId
    /**
     * The last entry of the category path, or null when the path is empty.
     */
    val leafCategory: CategoryEntity?
        get() = categoryPath.lastOrNull()
    val categoryPathString: String
        get() = TaxonomyNames.path(categoryPath.map(CategoryEntity::name))
    val skillNames: List<String>
        get() = skills.map(SkillEntity::name)
}

/*
 * Pairs an achievement with its category, which may be null.
 */
package net.brareren.everdone.domain

import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.CategoryEntity

data class SkillEvidence(
    val achievement: AchievementEntity,
    val category: CategoryEntity?
)

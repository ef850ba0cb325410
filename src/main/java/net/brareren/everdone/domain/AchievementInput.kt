/*
 * Bundles an achievement with its category path and skill names as plain strings.
 */
package net.brareren.everdone.domain

import net.brareren.everdone.data.AchievementEntity

data class AchievementInput(
    val achievement: AchievementEntity,
    val categoryPath: String,
    val skills: List<String>
)

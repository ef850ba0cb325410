/*
 * Gathers a skill with its supporting achievements and related categories.
 */
package net.brareren.everdone.domain

import net.brareren.everdone.data.CategoryEntity
import net.brareren.everdone.data.SkillEntity

data class SkillSummary(
    val skill: SkillEntity,
    val evidence: List<SkillEvidence>,
    val relatedCategories: List<CategoryEntity>
) {
    val evidenceCount: Int get() = evidence.size
    /**
     * Recomputed on each read from every evidence date; AchievementDate decides which dates count
     * and when the result is null.
     */
    val firstEvidenceYear: Int? get() = AchievementDate.earliestKnownYear(evidence.map { it.achievement.date })
}

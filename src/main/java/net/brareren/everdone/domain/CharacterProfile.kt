/*
 * Builds a character profile from achievement rows and a skills read model, and picks random
 * memories. build turns root categories that have evidence into ranked branches, counts totals and
 * keeps at most three favorites. selectMemory draws one row id, weighting favorites and avoiding
 * an immediate repeat.
 */
package net.brareren.everdone.domain

import kotlin.random.Random

data class CharacterProfile(
    val achievementCount: Int,
    val skillCount: Int,
    val earliestKnownYear: Int?,
    val branches: List<CharacterBranch>,
    val favorites: List<AchievementWithDetails>
) {
    companion object {
        fun build(items: List<AchievementWithDetails>, skillsReadModel: SkillsReadModel): CharacterProfile {
            // Roots with no evidence are dropped. Ties in count fall back to name key, then id, so
            // the order is stable.
            val roots = skillsReadModel.roots
                .filter { it.evidenceCount > 0 }
                .sortedWith(
                    compareByDescending<CategorySummary> { it.evidenceCount }
                        .thenBy { it.category.nameKey }
                        .thenBy { it.category.id }
                )
                .map { summary ->
                    CharacterBranch(
                        category = summary.category,
                        achievementCount = summary.evidenceCount,
                        skillCount = summary.skills.size,
                        childNames = skillsReadModel.children(summary.category.id).map { it.category.name }
                    )
                }
            // Sorted by newest date first, then latest creation, then id, so the same three
            // favorites are always kept.
            val favorites = items
                .filter { it.favorite }
                .sortedWith(
                    compareBy(AchievementDate.newestFirst) { item: AchievementWithDetails -> item.achievement.date }
                        .thenByDescending { it.createdAt }
                        .thenBy { it.id }
                )
                .take(3)
            return CharacterProfile(
                achievementCount = items.size,
                skillCount = skillsReadModel.allSkills.size,
                earliestKnownYear = AchievementDate.earliestKnownYear(items.map { it.achievement.date }),
                branches = roots,
                favorites = favorites
            )
        }
    }
}

/** Favorites have three draw weight; all rows otherwise have equal weight. */
fun selectMemory(
    items: List<AchievementWithDetails>,
    previousId: Long? = null,
    draw: (Int) -> Int = Random::nextInt
): Long? {
    // Excluding the previous id avoids a repeat, but if that was the only row, the full list is
    // used again.
    val candidates = items.filter { it.id != previousId }.ifEmpty { items }
    if (candidates.isEmpty()) return null
    val totalWeight = candidates.sumOf { if (it.favorite) 3 else 1 }
    // For example, a favorite A followed by a plain B gives a total weight of 4: draws 0–2 pick A
    // and draw 3 picks B.
    var point = draw(totalWeight)
    require(point in 0 until totalWeight)
    return (candidates.firstOrNull {
        point -= if (it.favorite) 3 else 1
        point < 0
    } ?: candidates.last()).id
}

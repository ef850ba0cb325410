package net.brareren.everdone.domain

data class CharacterProfile(
    val achievementCount: Int,
    val skillCount: Int,
    val earliestKnownYear: Int?,
    val branches: List<CharacterBranch>,
    val favorites: List<AchievementWithDetails>
) {
    companion object {
        fun build(items: List<AchievementWithDetails>, skills: SkillsReadModel): CharacterProfile {
            // Roots with no evidence are dropped. Ties fall back to nameKey and then id, so the
            // branch order stays the same between builds.
            val roots = skills.roots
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
                        childNames = skills.children(summary.category.id).map { it.category.name }
                    )
                }
            // Newest date first, then newest createdAt, then id, keeping at most three.
            val favorites = items
                .filter { it.favorite }
                .sortedWith(
                    compareBy(AchievementDate.newestFirst) { item: AchievementWithDetails -> item.achievement.date }
                        .thenByDescending { it.createdAt }
                        .thenBy { it.id }
                )
                .take(3)
            // achievementCount counts every item, including favorites and items outside any
            // branch.
            return CharacterProfile(
                achievementCount = items.size,
                skillCount = skills.allSkills.size,
                earliestKnownYear = AchievementDate.earliestKnownYear(items.map { it.achievement.date }),
                branches = roots,
                favorites = favorites
            )
        }
    }
}

/*
 * Builds a fixed, precomputed view of categories, skills and achievements for lookup. build
 * indexes the raw entities and works out each category's ancestor path. It rolls every achievement
 * up into its category and all ancestors, then derives per-skill evidence from the cross-reference
 * links. allSkills, skill(), roots and children() expose only skills and categories that have
 * evidence, while category() returns a summary for every category given.
 */
package net.brareren.everdone.domain

import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.AchievementSkillCrossRef
import net.brareren.everdone.data.CategoryEntity
import net.brareren.everdone.data.SkillEntity

/**
 * The constructor is private, so instances come only from build and the lists always agree with
 * the lookup maps.
 */
class SkillsReadModel private constructor(
    val roots: List<CategorySummary>,
    val allSkills: List<SkillSummary>,
    val uncategorizedCount: Int,
    private val categoriesById: Map<Long, CategorySummary>,
    private val skillsById: Map<Long, SkillSummary>,
    private val childrenByParent: Map<Long?, List<CategorySummary>>,
) {
    fun category(id: Long): CategorySummary? = categoriesById[id]

    fun skill(id: Long): SkillSummary? = skillsById[id]

    /**
     * An unknown parent, or a parent whose children all lack evidence, yields an empty list.
     */
    fun children(parentId: Long): List<CategorySummary> =
        childrenByParent[parentId].orEmpty()

    companion object {
        // Empty runs through the same build path, giving no roots, no skills and an
        // uncategorizedCount of 0.
        val Empty: SkillsReadModel = build(
            categories = emptyList(),
            skills = emptyList(),
            achievements = emptyList(),
            links = emptyList(),
        )

        fun build(
            categories: List<CategoryEntity>,
            skills: List<SkillEntity>,
            achievements: List<AchievementEntity>,
            links: List<AchievementSkillCrossRef>,
        ): SkillsReadModel {
            val categoriesById = categories.associateBy { it.id }
            val achievementsById = achievements.associateBy { it.id }
            val linksBySkill = links.groupBy { it.skillId }

            // The id tiebreak gives a total order, so categories with equal name keys still sort
            // the same way every time.
            val categoryOrder =
                compareBy<CategoryEntity> { it.nameKey }.thenBy { it.id }
            val skillOrder =
                compareBy<SkillEntity> { it.nameKey }.thenBy { it.id }
            // Ties on date fall back to createdAt, later first, then to id ascending.
            val achievementOrder =
                compareBy(AchievementDate.newestFirst) { achievement: AchievementEntity -> achievement.date }
                    .thenByDescending { it.createdAt }
                    .thenBy { it.id }

            val categoryPathById = categories.associate { category ->
                category.id to buildPath(categoriesById, category.id)
            }
            // Every achievement counts toward its category and all of that category's ancestors.
            val achievementIdsByCategory = mutableMapOf<Long, MutableSet<Long>>()
            for (achievement in achievements) {
                val categoryId = achievement.categoryId
                // An achievement with a null or unknown category gets an empty path and so counts
                // toward no category.
                val path = if (categoryId != null) {
                    categoryPathById[categoryId].orEmpty()
                } else {
                    emptyList()
                }
                for (category in path) {
                    achievementIdsByCategory
                        .getOrPut(category.id) { linkedSetOf() }
                        .add(achievement.id)
                }
            }

            // Skills are sorted before mapping, so allSkills and every category's skill list keep
            // name order.
            val skillSummaries = skills
                .sortedWith(skillOrder)
                .map { skill ->
                    val evidenceAchievements = linksBySkill[skill.id]
                        .orEmpty()
                        .mapNotNull { link -> achievementsById[link.achievementId] }
                        .distinctBy { achievement -> achievement.id }
                        .sortedWith(achievementOrder)
                    val evidence = evidenceAchievements.map { achievement ->
                        SkillEvidence(
                            achievement = achievement,
                            category = achievement.categoryId?.let(categoriesById::get),
                        )
                    }
                    // relatedCategories holds each evidence achievement's direct category once,
                    // without its ancestors.
                    SkillSummary(
                        skill = skill,
                        evidence = evidence,
                        relatedCategories = evidence
                            .mapNotNull { it.category }
                            .distinctBy { it.id }
                            .sortedWith(categoryOrder),
                    )
                }
            // Skills left with no evidence are dropped from allSkills and skill().
            val skillsWithEvidence = skillSummaries.filter { summary ->
                summary.evidenceCount > 0
            }
            val skillsById = skillsWithEvidence.associateBy { it.skill.id }

            val categorySummaries = categories
                .sortedWith(categoryOrder)
                .associate { category ->
                    val achievementIds = achievementIdsByCategory[category.id].orEmpty()
                    // achievementIds includes the rolled-up descendants, so a parent category
                    // lists every achievement in its subtree.
                    val categoryAchievements = achievementIds
                        .mapNotNull(achievementsById::get)
                        .sortedWith(achievementOrder)
                    // Each category carries copies of the skill summaries trimmed to evidence
                    // inside its subtree, and skills with none there are left out.
                    val categorySkills = skillsWithEvidence.mapNotNull { skillSummary ->
                        val evidence = skillSummary.evidence.filter {
                            it.achievement.id in achievementIds
                        }
                        if (evidence.isEmpty()) null else skillSummary.copy(evidence = evidence)
                    }
                    category.id to CategorySummary(
                        category = category,
                        path = categoryPathById[category.id].orEmpty(),
                        achievements = categoryAchievements,
                        skills = categorySkills,
                    )
                }

            // Grouping by parentId puts top-level categories under the null key.
            val childrenByParent = categorySummaries.values
                .filter { it.evidenceCount > 0 }
                .groupBy { it.category.parentId }
                .mapValues { (_, children) ->
                    children.sortedWith(
                        compareBy<CategorySummary>({ it.category.nameKey }, { it.category.id })
                    )
                }
            // A category whose parentId names a missing category is not a root, so it can only be
            // reached through children() with that missing id.
            val roots = childrenByParent[null].orEmpty()
            // A null categoryId is never a key, so it counts here too, as does an id such as 42
            // when no category 42 exists.
            val uncategorizedCount = achievements.count { achievement ->
                achievement.categoryId !in categoriesById
            }

            return SkillsReadModel(
                roots = roots,
                allSkills = skillsWithEvidence,
                uncategorizedCount = uncategorizedCount,
                categoriesById = categorySummaries,
                skillsById = skillsById,
                childrenByParent = childrenByParent,
            )
        }

        // Walks up the parent chain, stopping at a missing parent or a cycle; returns the path root first.
        private fun buildPath(
            categoriesById: Map<Long, CategoryEntity>,
            categoryId: Long?,
        ): List<CategoryEntity> {
            val result = mutableListOf<CategoryEntity>()
            val seen = linkedSetOf<Long>()
            var currentId: Long? = categoryId
            // seen.add returns false on a repeat: for A with parent B and B with parent A,
            // starting at A collects A, B and then stops.
            while (currentId != null && seen.add(currentId)) {
                val category = categoriesById[currentId] ?: break
                result += category
                currentId = category.parentId
            }
            // asReversed returns a reversed view rather than a copy, so the cycle above yields [B,
            // A].
            return result.asReversed()
        }
    }
}

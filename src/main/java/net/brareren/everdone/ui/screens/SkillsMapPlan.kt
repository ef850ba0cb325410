/*
 * Builds a capped layout for a skills map. The focus is an optional category that is kept only if
 * it has evidence. Its children, or the roots when there is no focus, become branches up to three,
 * and the rest are listed as hidden. Each skill of the focus is placed on the focus itself or on
 * one branch, chosen from its evidence. Branches show two skills plus a count of the others, and
 * the focus shows five skills directly and lists the remainder as hidden.
 */
package net.brareren.everdone.ui.screens

import net.brareren.everdone.domain.CategorySummary
import net.brareren.everdone.domain.SkillSummary
import net.brareren.everdone.domain.SkillsReadModel

internal data class SkillsMapPlan(
  val focus: CategorySummary?,
  val branches: List<SkillsMapBranch>,
  val hiddenCategories: List<CategorySummary>,
  val directSkills: List<SkillSummary>,
  val hiddenDirectSkills: List<SkillSummary>,
) {
  companion object {
    const val CATEGORY_LIMIT = 3
    const val BRANCH_SKILL_LIMIT = 2
    const val DIRECT_SKILL_LIMIT = 5

    fun build(model: SkillsReadModel, focusId: Long?): SkillsMapPlan {
      // An id whose category is missing or has zero evidence gives no focus, so the roots are used
      // instead.
      val focus =
        focusId
          ?.let(model::category)
          ?.takeIf { it.evidenceCount > 0 }
      val visibleCategories = (focus?.let { model.children(it.category.id) } ?: model.roots)
      val branches =
        visibleCategories.take(CATEGORY_LIMIT)
      // Only the focus and the first three categories can receive skills, so categories moved to
      // hiddenCategories never get any.
      val shownIds = buildSet {
        if (focus != null) add(focus.category.id)
        branches.forEach { add(it.category.id) }
      }
      // Each skill of the focus goes to the deepest shown category among its evidence,
      // then the one with the most evidence, then by name key and id.
      val directSkillsByBranch =
        focus?.skills
          .orEmpty()
          .groupBy { skill ->
            skill.evidence
              .mapNotNull { evidence -> evidence.category?.id }
              .filter { it in shownIds }
              .groupingBy { it }
              .eachCount()
              .keys
              .sortedWith(
                compareByDescending<Long> { id -> model.category(id)?.path?.size ?: 0 }
                  .thenByDescending { id -> skill.evidence.count { it.category?.id == id } }
                  .thenBy { id -> model.category(id)?.category?.nameKey.orEmpty() }
                  .thenBy { it },
              )
              .firstOrNull()
          }
          .filterKeys { it != null }
      // Skills with no evidence in a shown category were grouped under null and dropped, so they
      // appear nowhere. With no focus, every branch and the direct list are empty.
      val directSkills = directSkillsByBranch[focus?.category?.id].orEmpty().sortedForMap()
      return SkillsMapPlan(
        focus = focus,
        branches =
          branches.map { branch ->
            val allSkills = directSkillsByBranch[branch.category.id].orEmpty().sortedForMap()
            SkillsMapBranch(
              category = branch,
              skills = allSkills.take(BRANCH_SKILL_LIMIT),
              hiddenSkillCount = (allSkills.size - BRANCH_SKILL_LIMIT).coerceAtLeast(0),
            )
          },
        hiddenCategories = visibleCategories.drop(CATEGORY_LIMIT),
        directSkills = directSkills.take(DIRECT_SKILL_LIMIT),
        hiddenDirectSkills = directSkills.drop(DIRECT_SKILL_LIMIT),
      )
    }

    /**
     * Ties in evidence count fall back to name key, then id, so the order is fully determined.
     */
    private fun List<SkillSummary>.sortedForMap() =
      sortedWith(compareByDescending<SkillSummary> { it.evidenceCount }.thenBy { it.skill.nameKey }.thenBy { it.skill.id })
  }
}

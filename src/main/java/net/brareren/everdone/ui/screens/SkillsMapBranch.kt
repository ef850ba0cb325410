package net.brareren.everdone.ui.screens

import net.brareren.everdone.domain.CategorySummary
import net.brareren.everdone.domain.SkillSummary

/**
 * A category shown on the map with the skills drawn under it; hiddenSkillCount counts the rest.
 */
internal data class SkillsMapBranch(
    val category: CategorySummary,
    val skills: List<SkillSummary>,
    val hiddenSkillCount: Int,
)

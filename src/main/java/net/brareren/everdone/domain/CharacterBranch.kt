/*
 * Holds one root category's counts and child names for a character profile.
 */
package net.brareren.everdone.domain

import net.brareren.everdone.data.CategoryEntity

data class CharacterBranch(
    val category: CategoryEntity,
    val achievementCount: Int,
    val skillCount: Int,
    val childNames: List<String>
)

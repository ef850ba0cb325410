/*
 * Holds one immutable snapshot of what the screen shows, together with the current search text and
 * favorites filter.
 */
package net.brareren.everdone

import net.brareren.everdone.data.NodeAppearanceEntity
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.domain.SkillsReadModel

/**
 * Every field has a default, so a bare constructor call gives the empty state: not ready, no
 * profile, empty lists and SkillsReadModel.Empty.
 */
data class EverdoneUiState(
    val isReady: Boolean = false,
    val profile: ProfileEntity? = null,
    val achievements: List<AchievementWithDetails> = emptyList(),
    val allAchievements: List<AchievementWithDetails> = emptyList(),
    val nodeAppearances: List<NodeAppearanceEntity> = emptyList(),
    val skillsReadModel: SkillsReadModel = SkillsReadModel.Empty,
    val search: String = "",
    val favoritesOnly: Boolean = false
)

/*
 * Bundles the profile, achievements, node appearances and skills read model into one
 * EverdoneViewModel.ContentState, keeping that argument order.
 */
package net.brareren.everdone

import net.brareren.everdone.data.NodeAppearanceEntity
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.domain.SkillsReadModel

private fun combineContent(
    profile: ProfileEntity,
    achievements: List<AchievementWithDetails>,
    appearances: List<NodeAppearanceEntity>,
    skillsReadModel: SkillsReadModel,
) = EverdoneViewModel.ContentState(profile, achievements, appearances, skillsReadModel)

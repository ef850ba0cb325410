/*
 * Exposes the view model's toggleFavorite as a callback that takes one detailed achievement.
 */
package net.brareren.everdone

import net.brareren.everdone.domain.AchievementWithDetails

private fun toggleFavoriteAction43(viewModel: EverdoneViewModel): (AchievementWithDetails) -> Unit =
    viewModel::toggleFavorite

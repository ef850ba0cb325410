/*
 * Exposes toggleFavorite from the given view model as a callback on one detailed achievement.
 */
package net.brareren.everdone

import net.brareren.everdone.domain.AchievementWithDetails

private fun toggleFavoriteAction83(viewModel: EverdoneViewModel): (AchievementWithDetails) -> Unit =
    viewModel::toggleFavorite

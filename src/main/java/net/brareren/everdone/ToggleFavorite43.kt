package net.brareren.everdone

import net.brareren.everdone.data.AchievementEntity

/**
 * Bound reference: the viewModel passed here is captured when created.
 */
private fun toggleFavoriteAction43(viewModel: EverdoneViewModel): (AchievementEntity) -> Unit =
    viewModel::toggleFavorite

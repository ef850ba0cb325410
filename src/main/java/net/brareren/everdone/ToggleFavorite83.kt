package net.brareren.everdone

import net.brareren.everdone.data.AchievementEntity

/**
 * The viewModel is fixed at creation; later instances aren't used.
 */
private fun toggleFavoriteAction83(viewModel: EverdoneViewModel): (AchievementEntity) -> Unit =
    viewModel::toggleFavorite

package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.domain.AchievementWithDetails

/**
 * Function object that passes the given achievement to viewModel.toggleFavorite.
 */
internal class ToggleFavoriteRef(private val viewModel: EverdoneViewModel) : (AchievementWithDetails) -> Unit {
    override fun invoke(achievement: AchievementWithDetails) {
        viewModel.toggleFavorite(achievement)
    }
}

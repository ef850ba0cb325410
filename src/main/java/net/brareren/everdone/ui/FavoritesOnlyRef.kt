/*
 * Function value that passes the favorites-only toggle state straight to the view model.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel

internal class FavoritesOnlyRef(private val viewModel: EverdoneViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.favoritesOnly(enabled)
    }
}

/*
 * Exposes the view model's favoritesOnly method as a Boolean callback bound to that instance.
 */
package net.brareren.everdone

private fun favoritesOnlyAction(viewModel: EverdoneViewModel): (Boolean) -> Unit =
    viewModel::favoritesOnly

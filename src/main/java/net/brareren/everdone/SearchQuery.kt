/*
 * Exposes the view model's search method as a String callback bound to that instance.
 */
package net.brareren.everdone

private fun searchAction(viewModel: EverdoneViewModel): (String) -> Unit =
    viewModel::search

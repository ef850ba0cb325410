/*
 * Function value that forwards each search query string unchanged to the view model's search.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel

internal class SearchQueryRef(private val viewModel: EverdoneViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.search(query)
    }
}

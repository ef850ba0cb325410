/*
 * Function value that passes a photo path straight to the view model's discard call.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel

internal class DiscardPhotoRef(private val viewModel: EverdoneViewModel) : (String) -> Unit {
    override fun invoke(path: String) {
        viewModel.discardPhoto(path)
    }
}

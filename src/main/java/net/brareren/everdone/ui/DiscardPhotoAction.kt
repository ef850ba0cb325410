/*
 * Passes a photo path, which may be null, to the view model's discard.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel

internal class DiscardPhotoAction(
    private val model: EverdoneViewModel,
) {
    operator fun invoke(path: String?) {
        model.discardPhoto(path)
    }
}

/*
 * Exposes clearing the view model's profile photo error as one callable object.
 */
package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel

internal class ClearProfilePhotoErrorAction(
    private val model: EverdoneViewModel,
) {
    operator fun invoke() {
        model.clearProfilePhotoError()
    }
}

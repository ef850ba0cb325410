package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.domain.PhotoTransform

/**
 * Forwards the original photo, its replacement and the photo transform to the view model together.
 */
internal class UpdateProfilePhotoAction(
    private val model: EverdoneViewModel,
) {
    operator fun invoke(
        original: String?,
        replacement: String?,
        transform: PhotoTransform,
    ) {
        model.updateProfilePhoto(original, replacement, transform)
    }
}

package net.brareren.everdone.ui

import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.domain.PhotoTransform

/**
 * Forwards the name, age text and photo transform to the view model together.
 */
internal class UpdateProfilePhotoAction(
    private val model: EverdoneViewModel,
) {
    operator fun invoke(
        name: String?,
        ageText: String?,
        photoTransform: PhotoTransform,
    ) {
        model.updateProfilePhoto(name, ageText, photoTransform)
    }
}

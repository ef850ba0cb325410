/*
 * Holds one shared 4:3 aspect ratio constant for achievement photos.
 */
package net.brareren.everdone.domain

object AchievementPhotoComposition {
    const val ASPECT_RATIO: Float = 4f / 3f
}

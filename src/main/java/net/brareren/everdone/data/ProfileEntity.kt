/*
 * Room row for the profile table, holding name, description, birth year, onboarding flag, photo
 * URI and the photo's focal point and zoom. The three photo numbers are read back as one
 * PhotoTransform.
 */
package net.brareren.everdone.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import net.brareren.everdone.domain.PhotoFocalPoint
import net.brareren.everdone.domain.PhotoTransform

@Entity(tableName = "profile")
data class ProfileEntity(
    @PrimaryKey val id: Int = 1,
    val name: String,
    val description: String = "",
    val birthYear: Int? = null,
    val onboardingCompleted: Boolean = true,
    val profilePhotoUri: String? = null,
    val photoFocalX: Float = 0.5f,
    val photoFocalY: Float = 0.5f,
    val photoZoom: Float = 1.0f
) {
    /**
     * Builds and discards a PhotoTransform, so any check in its constructor runs for every entity
     * created.
     */
    init {
        PhotoTransform(
            focal = PhotoFocalPoint(photoFocalX, photoFocalY),
            zoom = photoZoom
        )
    }

    /**
     * Rebuilt on each read, so it always reflects the current column values.
     */
    val photoTransform: PhotoTransform
        get() = PhotoTransform(
            focal = PhotoFocalPoint(photoFocalX, photoFocalY),
            zoom = photoZoom
        )
}

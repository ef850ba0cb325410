/*
 * Room row for the achievements table that stores the date as three nullable columns and the cover
 * photo's focal point and zoom as plain floats. The init block builds an AchievementDate and a
 * PhotoTransform from these fields and discards them, so whatever checks those constructors make
 * apply to every entity as it is created or loaded. The date, focalPoint and photoTransform
 * getters rebuild the domain values on each read.
 */
package net.brareren.everdone.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import net.brareren.everdone.domain.AchievementDate
import net.brareren.everdone.domain.PhotoFocalPoint
import net.brareren.everdone.domain.PhotoTransform

@Entity(
    tableName = "achievements",
    foreignKeys = [
        ForeignKey(
            entity = CategoryEntity::class,
            parentColumns = ["id"],
            childColumns = ["categoryId"],
            onDelete = ForeignKey.SET_NULL,
        ),
    ],
    indices = [Index("categoryId")],
)
data class AchievementEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val title: String,
    val description: String = "",
    val dateYear: Int? = null,
    val dateMonth: Int? = null,
    val dateDay: Int? = null,
    val categoryId: Long? = null,
    val coverUri: String? = null,
    val importance: Int = 1,
    val favorite: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val focalX: Float = 0.5f,
    val focalY: Float = 0.5f,
    val photoZoom: Float = 1f,
    /** Moves on with each versioned save, so an edit or delete from an older copy is refused. */
    val contentVersion: Long = 0L,
) {
    init {
        AchievementDate.fromComponents(dateYear, dateMonth, dateDay)
        PhotoTransform(PhotoFocalPoint(focalX, focalY), photoZoom)
    }

    val focalPoint: PhotoFocalPoint
        get() = PhotoFocalPoint(focalX, focalY)

    val photoTransform: PhotoTransform
        get() = PhotoTransform(focalPoint, photoZoom)

    val date: AchievementDate?
        get() = AchievementDate.fromComponents(dateYear, dateMonth, dateDay)

    /**
     * Passing null clears all three date columns; otherwise year, monthOrNull and dayOrNull are
     * copied as they come, and copy runs the init checks again on the result.
     */
    fun withDate(value: AchievementDate?): AchievementEntity = copy(
        dateYear = value?.year,
        dateMonth = value?.monthOrNull,
        dateDay = value?.dayOrNull,
    )
}

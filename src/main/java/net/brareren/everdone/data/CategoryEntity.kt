package net.brareren.everdone.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "categories",
    foreignKeys = [
        ForeignKey(
            entity = CategoryEntity::class,
            parentColumns = ["id"],
            childColumns = ["parentId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("nameKey"), Index(value = ["parentId", "nameKey"], unique = true)],
)
/**
 * Uniqueness is per parent on nameKey, but SQLite treats NULL parentId values as distinct, so
 * top-level rows could repeat a key; the root guards of TaxonomyMigration refuse that.
 */
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val nameKey: String,
    val parentId: Long? = null,
)

package net.brareren.everdone.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "categories",
    indices = [Index(value = ["parent_id", "name_key"], unique = true)],
)
/**
 * Uniqueness is per parent on name_key, but SQLite treats NULL parent_id values as distinct, so
 * top-level rows can repeat a key.
 */
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    @ColumnInfo(name = "name_key") val nameKey: String,
    @ColumnInfo(name = "parent_id") val parentId: Long? = null,
)

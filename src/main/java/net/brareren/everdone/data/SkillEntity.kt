/*
 * Room table of skills with generated ids; the unique nameKey index rejects two rows sharing a
 * key.
 */
package net.brareren.everdone.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "skills", indices = [Index(value = ["nameKey"], unique = true)])
data class SkillEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val nameKey: String
)

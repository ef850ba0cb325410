package net.brareren.everdone.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * nodeId is a stable key from AppearanceKeys, or a legacy one that could not be resolved.
 */
@Entity(tableName = "node_appearances")
data class NodeAppearanceEntity(
    @PrimaryKey val nodeId: String,
    val iconKey: String,
    val colorArgb: Long,
)

/*
 * Room join row that links one achievement to one skill in achievement_skills, keyed on the pair
 * so the same link can't be stored twice; deleting either side removes its links by cascade, and
 * skillId is indexed for lookups from the skill side.
 */
package net.brareren.everdone.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

@Entity(
    tableName = "achievement_skills",
    primaryKeys = ["achievementId", "skillId"],
    foreignKeys = [
        ForeignKey(
            entity = AchievementEntity::class,
            parentColumns = ["id"],
            childColumns = ["achievementId"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = SkillEntity::class,
            parentColumns = ["id"],
            childColumns = ["skillId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("skillId")],
)
data class AchievementSkillCrossRef(
    val achievementId: Long,
    val skillId: Long,
)

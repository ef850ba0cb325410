/*
 * Pairs an achievement's details with an optional date, taking its id from the achievement.
 */
package net.brareren.everdone.domain

data class TimelineEvent(
    val achievement: AchievementWithDetails,
    val date: AchievementDate?,
) {
    val id: Long
        get() = achievement.id
}

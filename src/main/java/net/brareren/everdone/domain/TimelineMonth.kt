/*
 * Holds one month's events for a given year in the timeline.
 */
package net.brareren.everdone.domain

data class TimelineMonth(
    val year: Int,
    val month: Int,
    val events: List<TimelineEvent>,
)

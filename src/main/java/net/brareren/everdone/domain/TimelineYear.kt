/*
 * Holds one year's events, split into months and year-only events; count adds up both.
 */
package net.brareren.everdone.domain

data class TimelineYear(
    val year: Int,
    val months: List<TimelineMonth>,
    val yearOnlyEvents: List<TimelineEvent>,
) {
    val count: Int = months.sumOf { it.events.size } + yearOnlyEvents.size
}

/*
 * Turns a list of achievements into a timeline. Each achievement becomes an event, dated events
 * are grouped by year and then by month, newest first, and events without a date go in a separate
 * list. Within every group, events are sorted by the shared eventOrder comparator.
 */
package net.brareren.everdone.domain

data class TimelineModel(
    val years: List<TimelineYear>,
    val undatedEvents: List<TimelineEvent>,
) {
    /**
     * Keeps the order of years, so it is newest first when the model comes from build.
     */
    val availableYears: List<Int> = years.map { it.year }

    val isEmpty: Boolean get() = years.isEmpty() && undatedEvents.isEmpty()

    companion object {
        // Newest date first, then most recently created, then highest id.
        private val eventOrder = Comparator<TimelineEvent> { a, b ->
            AchievementDate.newestFirst.compare(a.date, b.date)
        }.thenByDescending { it.achievement.createdAt }
            .thenByDescending { it.id }

        fun build(achievements: List<AchievementWithDetails>): TimelineModel {
            val events = achievements.map {
                TimelineEvent(
                    it,
                    it.achievement.date,
                )
            }

            val dated = events.filter { it.date != null }
            // A sorted map with a descending comparator puts newer years first, for example 2024
            // before 2023.
            val years = dated
                .groupBy { it.date!!.year }
                .toSortedMap(compareByDescending { it })
                .map { (year, yearEvents) ->
                    val months = yearEvents
                        .filter { it.date?.monthOrNull != null }
                        .groupBy { it.date!!.monthOrNull!! }
                        .toSortedMap(compareByDescending { it })
                        .map { (month, monthEvents) ->
                            TimelineMonth(year = year, month = month, events = monthEvents.sortedWith(eventOrder))
                        }
                    // Events whose date is only a year sit beside the months, not inside any of
                    // them.
                    val yearOnly = yearEvents
                        .filter { it.date is AchievementDate.Year }
                        .sortedWith(eventOrder)
                    TimelineYear(year = year, months = months, yearOnlyEvents = yearOnly)
                }

            val undated = events.filter { it.date == null }.sortedWith(eventOrder)

            return TimelineModel(years = years, undatedEvents = undated)
        }
    }
}

/*
 * Maps a TimelineYear to its year field, so a 2021 entry gives 2021.
 */
package net.brareren.everdone.ui.screens

import net.brareren.everdone.domain.TimelineYear

internal object TimelineYearNumber : (TimelineYear) -> Int {
  override fun invoke(timelineYear: TimelineYear) = timelineYear.year
}

/*
 * Draws the year-only TimelineEvent at the given index as a TimelineEventRow and passes onOpen
 * through unchanged. The index must lie within items, or List.get throws IndexOutOfBoundsException
 * before anything is drawn.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.domain.TimelineEvent

internal class YearOnlyEventRowItemContent(
    private val items: List<TimelineEvent>,
    private val onOpen: (AchievementWithDetails) -> Unit
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val event = items[index]
        TimelineEventRow(
            event = event,
            onOpen = onOpen,
        )
    }
}

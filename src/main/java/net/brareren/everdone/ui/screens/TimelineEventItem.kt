/*
 * Holds a list of timeline events and an open callback, and renders the event at a given index of
 * a lazy list as a row.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.domain.TimelineEvent

class TimelineEventItem(
    private val items: List<TimelineEvent>,
    private val onOpen: (AchievementWithDetails) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        TimelineEventRow(items[index], onOpen)
    }
}

/*
 * Renders the achievement card at one list position and wires its open and favorite-toggle
 * callbacks to that item.
 */
package net.brareren.everdone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.ui.screens.AchievementCard

@Composable
internal fun LazyItemScope.LoreItemContent(
    items: List<AchievementWithDetails>,
    index: Int,
    onOpen: (AchievementWithDetails) -> Unit,
    onToggleFavorite: (AchievementWithDetails) -> Unit,
) {
    val item = items[index]
    // Keying remember on onOpen and item keeps the same click lambda across recompositions until
    // either one changes.
    val onClick = remember(onOpen, item) { openLoreAchievement(onOpen, item) }
    // The favorite lambda is rebuilt on every composition.
    AchievementCard(item, onClick = onClick, onToggleFavorite = { onToggleFavorite(item) })
}

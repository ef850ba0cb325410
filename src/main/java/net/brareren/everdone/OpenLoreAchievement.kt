/*
 * Wraps an open callback and one achievement into the no-argument click action that
 * LoreItemContent remembers.
 */
package net.brareren.everdone

import net.brareren.everdone.domain.AchievementWithDetails

internal fun openLoreAchievement(onOpen: (AchievementWithDetails) -> Unit, item: AchievementWithDetails): () -> Unit =
    { onOpen(item) }

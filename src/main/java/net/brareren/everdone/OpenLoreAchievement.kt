package net.brareren.everdone

import net.brareren.everdone.data.AchievementEntity

/**
 * Item is captured now, so every call opens that same item.
 */
private fun openLoreAchievement(onOpen: (AchievementEntity) -> Unit, item: AchievementEntity): () -> Unit =
    { onOpen(item) }

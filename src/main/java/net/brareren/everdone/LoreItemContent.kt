package net.brareren.everdone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.brareren.everdone.data.AchievementEntity

@Composable
private fun LazyItemScope.LoreItemContent(
    items: List<AchievementEntity>,
    index: Int,
    onOpen: (AchievementEntity) -> Unit,
) {
    val item = items[index]
    // Remembered so the card keeps one lambda until onOpen or item changes.
    val onClick = remember(onOpen, item) { { onOpen(item) } }
    AchievementCard(item, onClick = onClick)
}

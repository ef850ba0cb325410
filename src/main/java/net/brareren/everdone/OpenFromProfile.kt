/*
 * Wraps an open callback and one profile achievement into a no-argument action.
 */
package net.brareren.everdone

import net.brareren.everdone.data.AchievementEntity

private fun openFromProfile(onOpen: (AchievementEntity) -> Unit, item: AchievementEntity): () -> Unit =
    { onOpen(item) }

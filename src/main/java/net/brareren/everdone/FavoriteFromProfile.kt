/*
 * Binds one profile achievement to a favorite callback and defers the call until the returned
 * action runs.
 */
package net.brareren.everdone

import net.brareren.everdone.data.AchievementEntity

private fun favoriteFromProfile(onFavorite: (AchievementEntity) -> Unit, item: AchievementEntity): () -> Unit =
    { onFavorite(item) }

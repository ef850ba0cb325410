/*
 * Forwards a freshly loaded achievement list downstream for each set it receives from upstream.
 */
package net.brareren.everdone.domain

import androidx.room.withTransaction

import kotlinx.coroutines.flow.FlowCollector

internal class AchievementsCollector(
    private val collector: FlowCollector<List<AchievementWithDetails>>,
    private val repository: EverdoneRepository,
) : FlowCollector<Set<String>> {
    // Every upstream emission reloads the achievements inside one transaction.
    override suspend fun emit(value: Set<String>) {
        // The set's contents go unused; each emission only triggers a reload.
        collector.emit(repository.database.withTransaction { loadAchievements(repository) })
    }
}

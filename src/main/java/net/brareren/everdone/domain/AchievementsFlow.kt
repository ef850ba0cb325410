/*
 * Adapts a flow of string sets into a flow of achievement lists loaded from the repository.
 */
package net.brareren.everdone.domain

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AchievementsFlow(
    private val source: Flow<Set<String>>,
    private val repository: EverdoneRepository,
) : Flow<List<AchievementWithDetails>> {
    override suspend fun collect(collector: FlowCollector<List<AchievementWithDetails>>) {
        // Each call to collect starts its own collection of source.
        source.collect(AchievementsCollector(collector, repository))
    }
}

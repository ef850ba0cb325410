package net.brareren.everdone.domain

import androidx.room.withTransaction

import kotlinx.coroutines.flow.FlowCollector

internal class SkillsReadModelCollector(
    private val collector: FlowCollector<SkillsReadModel>,
    private val repository: EverdoneRepository,
) : FlowCollector<Set<String>> {
    // Every upstream emission rebuilds the read model inside one transaction.
    override suspend fun emit(value: Set<String>) {
        // The set's contents are ignored and only trigger a reload. Emission follows the committed
        // transaction, so downstream never sees a half-read model.
        collector.emit(repository.database.withTransaction { loadSkillsReadModel(repository) })
    }
}

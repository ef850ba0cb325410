package net.brareren.everdone.ai

/** An existing category as the model sees it; parentId is null for a root. */
data class TaxonomyCategory(val id: Long, val name: String, val parentId: Long?)

package net.brareren.everdone.ai

/** An existing skill as the model sees it. */
data class TaxonomySkill(val id: Long, val name: String)

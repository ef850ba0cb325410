package net.brareren.everdone.ai

/** A model the endpoint lists; name falls back to the id when the endpoint gives none. */
data class AiModel(val id: String, val name: String)

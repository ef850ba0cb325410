package net.brareren.everdone.ai

/** Purpose a capability-qualified model list was requested for. */
enum class AiRequestPurpose { CONNECTION, SINGLE_SUGGESTION, BULK_IMPORT }

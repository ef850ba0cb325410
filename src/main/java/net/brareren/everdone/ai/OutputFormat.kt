package net.brareren.everdone.ai

/**
 * Response formats from the strictest to none; callers try them in declaration order.
 */
enum class OutputFormat { JSON_SCHEMA, JSON_OBJECT, PROMPT_ONLY }

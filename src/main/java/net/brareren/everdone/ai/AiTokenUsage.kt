/*
 * Token counts from an AI call; any count may be null.
 */
package net.brareren.everdone.ai

data class AiTokenUsage(
    val promptTokens: Long?,
    val completionTokens: Long?,
    val totalTokens: Long?,
    val reasoningTokens: Long? = null,
)

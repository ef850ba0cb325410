/*
 * Wraps completion content with an optional finish reason and token usage.
 */
package net.brareren.everdone.ai

data class AiCompletionResult(
    val content: String,
    val finishReason: String? = null,
    val usage: AiTokenUsage? = null,
) {
    /**
     * Lowercases the finish reason first, so "LENGTH" counts; a null reason is not in the set,
     * giving false.
     */
    val truncated: Boolean get() = finishReason?.lowercase() in setOf("length", "max_tokens", "max_completion_tokens", "context_length", "context_length_exceeded")
}

/*
 * Carries the model id, system and user prompts, output format, and a token cap that defaults to
 * 4096.
 */
package net.brareren.everdone.ai

data class AiCompletionRequest(
    val modelId: String,
    val system: String,
    val user: String,
    val format: OutputFormat,
    val maxTokens: Int = 4096,
)

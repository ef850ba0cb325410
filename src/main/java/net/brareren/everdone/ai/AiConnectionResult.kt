/*
 * Records whether model listing is supported, with an optional model count.
 */
package net.brareren.everdone.ai

data class AiConnectionResult(
    val modelsSupported: Boolean,
    val modelCount: Int? = null,
)

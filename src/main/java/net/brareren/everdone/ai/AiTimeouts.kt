/*
 * Maps each AiRequestPurpose to connect, read and overall limits in milliseconds; bulk import
 * allows the longest read, 180 seconds.
 */
package net.brareren.everdone.ai

data class AiTimeouts(
    val connectMillis: Int,
    val readMillis: Int,
    val overallMillis: Long,
) {
    companion object {
        fun forPurpose(purpose: AiRequestPurpose) = when (purpose) {
            AiRequestPurpose.CONNECTION -> AiTimeouts(15_000, 25_000, 45_000)
            AiRequestPurpose.SINGLE_SUGGESTION -> AiTimeouts(15_000, 60_000, 75_000)
            AiRequestPurpose.BULK_IMPORT -> AiTimeouts(15_000, 180_000, 195_000)
        }
    }
}

package net.brareren.everdone.ai

import java.net.MalformedURLException

/** Provider contract for model listing, connection tests and completions. */
interface AiProvider {
    suspend fun listModels(): Result<List<AiModel>>
    suspend fun testConnection(modelId: String): Result<AiConnectionResult>
    /** A category name used in diagnostics. */
    val diagnosticName: String
        /**
         * Implementations that don't override this report "Custom". The annotation declares
         * MalformedURLException to Java callers.
         */
        @Throws(MalformedURLException::class) get() = "Custom"
    /** Provider-normalized capability key; `null` by default. */
    val capabilityKey: String? get() = null
    suspend fun complete(request: AiCompletionRequest): Result<AiCompletionResult>
}

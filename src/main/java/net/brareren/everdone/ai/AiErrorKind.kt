package net.brareren.everdone.ai

/** Stable, nonsensitive categories of AI failures. */
enum class AiErrorKind {
    /**
     * These names are the default AiFailure messages, so they must stay nonsensitive.
     */
    Authentication, RateLimited, ModelUnavailable, Network, Timeout, ProviderError,
    InvalidProviderResponse, MalformedResponse, InvalidSuggestion, EmptyResponse, TruncatedResponse, Cancelled,
}

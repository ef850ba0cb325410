package net.brareren.everdone.ai

data class AiSettings(
    val enabled: Boolean = false,
    val preset: ProviderPreset = ProviderPreset.OPENROUTER,
    val customBaseUrl: String = "",
    val modelId: String = "",
    val privacyConfirmedProvider: String = "",
    val bulkPrivacyConfirmedProvider: String = "",
) {
    /**
     * Only CUSTOM uses customBaseUrl, trimmed; other presets ignore it and use their default URL.
     */
    val baseUrl: String get() = if (preset == ProviderPreset.CUSTOM) customBaseUrl.trim()
        else preset.defaultBaseUrl

    /** True when AI is enabled, a key is present, a model is set and the base URL is valid. */
    fun configured(hasKey: Boolean): Boolean =
        enabled && hasKey && modelId.isNotBlank() && validBaseUrl(baseUrl)
}

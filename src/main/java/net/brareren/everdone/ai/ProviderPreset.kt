package net.brareren.everdone.ai

/** Known endpoints; CUSTOM has no default and uses AiSettings.customBaseUrl. */
enum class ProviderPreset(val label: String, val defaultBaseUrl: String) {
    OPENROUTER("OpenRouter", "https://openrouter.ai/api/v1"),
    CUSTOM("Custom", ""),
}

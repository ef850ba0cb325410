/*
 * Keeps the AI provider settings in the private "ai_settings" SharedPreferences and mirrors them
 * in a StateFlow, while the API key is held in a separate SecretStore. Every write goes through
 * update, which persists all fields and then publishes the same value, so collectors of settings
 * see what was stored. Privacy confirmations record the baseUrl they were given for and count only
 * while that baseUrl still matches.
 */
package net.brareren.everdone.ai

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AiSettingsStore(
    context: Context,
    val secrets: SecretStore = KeystoreSecretStore(context),
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("ai_settings", Context.MODE_PRIVATE)
    /**
     * Initialised from snapshot, which reads prefs, so this field must stay below prefs.
     */
    private val state = MutableStateFlow(snapshot())
    val settings: StateFlow<AiSettings> = state.asStateFlow()

    /**
     * A missing or unknown stored preset name falls back to OPENROUTER instead of throwing.
     */
    private fun snapshot() = AiSettings(
        enabled = prefs.getBoolean("enabled", false),
        preset = runCatching { ProviderPreset.valueOf(prefs.getString("preset", ProviderPreset.OPENROUTER.name)!!) }
            .getOrDefault(ProviderPreset.OPENROUTER),
        customBaseUrl = prefs.getString("customBaseUrl", "").orEmpty(),
        modelId = prefs.getString("modelId", "").orEmpty(),
        privacyConfirmedProvider = prefs.getString("privacyConfirmedProvider", "").orEmpty(),
        bulkPrivacyConfirmedProvider = prefs.getString("bulkPrivacyConfirmedProvider", "").orEmpty(),
    )

    val hasKey get() = secrets.hasKey()

    fun update(next: AiSettings) {
        val current = state.value
        // A different endpoint invalidates the stored key and both privacy confirmations.
        val endpointChanged = current.preset != next.preset || current.baseUrl != next.baseUrl
        if (endpointChanged) secrets.deleteKey()
        val normalized = if (endpointChanged) {
            next.copy(privacyConfirmedProvider = "", bulkPrivacyConfirmedProvider = "")
        } else {
            next
        }
        prefs.edit()
            .putBoolean("enabled", normalized.enabled)
            .putString("preset", normalized.preset.name)
            .putString("customBaseUrl", normalized.customBaseUrl)
            .putString("modelId", normalized.modelId)
            .putString("privacyConfirmedProvider", normalized.privacyConfirmedProvider)
            .putString("bulkPrivacyConfirmedProvider", normalized.bulkPrivacyConfirmedProvider)
            .apply()
        state.value = normalized
    }

    fun saveKey(value: String) = secrets.saveKey(value)
    fun deleteKey() = secrets.deleteKey()

    /**
     * Goes through update, so the confirmation is persisted, and because baseUrl is unchanged the
     * stored key survives.
     */
    fun confirmPrivacy() = update(state.value.copy(privacyConfirmedProvider = state.value.baseUrl))
    /**
     * After an endpoint change, update has cleared the stored provider, so this stays false until
     * confirmed again.
     */
    fun privacyConfirmed() = state.value.privacyConfirmedProvider == state.value.baseUrl

    fun confirmBulkPrivacy() = update(state.value.copy(bulkPrivacyConfirmedProvider = state.value.baseUrl))
    fun bulkPrivacyConfirmed() = state.value.bulkPrivacyConfirmedProvider == state.value.baseUrl
}

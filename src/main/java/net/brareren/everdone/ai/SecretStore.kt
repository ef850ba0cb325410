package net.brareren.everdone.ai

/** Storage for the provider's API key. */
interface SecretStore {
    fun hasKey(): Boolean
    fun readKey(): String?
    fun saveKey(value: String)
    fun deleteKey()
}

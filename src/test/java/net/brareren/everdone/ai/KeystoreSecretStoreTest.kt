package net.brareren.everdone.ai

import java.io.File
import net.brareren.everdone.stubs.StubAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeystoreSecretStoreTest {
    @Test
    fun aSavedKeyReadsBackAndThePreferencesNeverHoldItInPlainText() {
        StubAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        AiSettingsStore(app).saveKey("sk-test-0123456789")
        val store = AiSettingsStore(app)
        assertTrue(store.hasKey)
        assertEquals("sk-test-0123456789", store.secrets.readKey())
        val preferences = File(app.applicationInfo.dataDir, "shared_prefs").listFiles().orEmpty().joinToString("\n") { it.readText() }
        assertTrue(preferences.contains("api_key"))
        assertFalse(preferences.contains("sk-test-0123456789"))
    }
}

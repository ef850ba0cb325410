/*
 * Drives the AI settings screen end to end under Robolectric against a StubAiServer built with the
 * key "test-key". Each test starts from a reset database holding one profile named Anna, with
 * StubAndroidKeyStore installed, and closes the server afterwards. The first test fills the screen
 * in by hand, then checks what AiSettingsStore kept and that no shared preferences file holds the
 * key text. The second seeds the store directly so the screen opens already configured, then
 * checks which errors the connection test reports and that a refused URL edit leaves the stored
 * settings as they were.
 */
package net.brareren.everdone.ui

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import net.brareren.everdone.ai.AiSettings
import net.brareren.everdone.ai.AiSettingsStore
import net.brareren.everdone.ai.ProviderPreset
import net.brareren.everdone.appContext
import net.brareren.everdone.clickWhenShown
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.launchApp
import net.brareren.everdone.onRepository
import net.brareren.everdone.resetDatabase
import net.brareren.everdone.stubs.StubAiServer
import net.brareren.everdone.stubs.StubAiServer.Model
import net.brareren.everdone.stubs.StubAndroidKeyStore
import net.brareren.everdone.waitForTag
import net.brareren.everdone.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// 320dp wide: at more, a dialog holding a text field never gets idle under Robolectric.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp-xhdpi")
class AiSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new test instance per test, so each test gets its own server. Both tests
     * treat this key as the accepted one, which is why "wrong-key" is refused.
     */
    private val server = StubAiServer("test-key")

    @Before
    fun fresh() {
        resetDatabase()
        onRepository { saveProfile(ProfileEntity(name = "Anna")) }
        // Installed before the app launches, so every key save and hasKey read in these tests goes
        // through it.
        StubAndroidKeyStore.install()
    }

    @After
    fun stop() = server.close()

    /** Profile home -> settings -> AI settings. */
    private fun openAiSettings() {
        compose.clickWhenShown("profile-settings")
        compose.clickWhenShown("settings-ai")
        compose.waitForTag("ai-settings")
    }

    /**
     * Scrolls the node into view before clicking, so tags further down the narrow settings column
     * can be reached.
     */
    private fun click(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /**
     * A new store over the app context on each call; the assertions after the app closes read what
     * the screen persisted.
     */
    private fun stored() = AiSettingsStore(appContext)

    @Test
    fun aKeyIsSavedEncryptedAModelPickedFromTheServerAndTheConnectionWorks() {
        compose.launchApp().use {
            openAiSettings()
            click("ai-enabled")
            click("ai-preset-CUSTOM")
            compose.onNodeWithTag("ai-base-url").performTextInput(server.baseUrl)
            compose.onNodeWithTag("ai-key").performScrollTo().performTextInput("test-key")
            click("ai-save-key")
            compose.onNodeWithTag("ai-key-status").assertTextContains("API key saved")

            click("ai-choose-model")
            compose.waitForTag("ai-model-${Model.PROSE.id}")
            compose.onNodeWithTag("ai-model-search").performTextInput("structured")
            // The search text leaves only matching models. Waiting until the PROSE entry is gone
            // makes sure the filter has taken effect before STRICT is clicked.
            compose.waitUntil(5_000) { compose.onAllNodesWithTag("ai-model-${Model.PROSE.id}").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithTag("ai-model-${Model.STRICT.id}").performClick()
            compose.onNodeWithTag("ai-model-id").assertTextContains(Model.STRICT.id)

            click("ai-test-connection")
            compose.waitForText("The connection works.")
        }
        // The picked model is in the server's list, so the test sends no completion.
        assertTrue(server.chatRequests.isEmpty())
        val settings = stored().settings.value
        // Comparing the whole data class also shows that every other field kept its default.
        assertEquals(AiSettings(enabled = true, preset = ProviderPreset.CUSTOM, customBaseUrl = server.baseUrl, modelId = Model.STRICT.id), settings)
        assertTrue(settings.configured(stored().hasKey))
        // Joins the text of every shared_prefs file, or nothing if the folder is missing, so one
        // check covers them all.
        val preferences = File(appContext.applicationInfo.dataDir, "shared_prefs").listFiles().orEmpty().joinToString { it.readText() }
        assertFalse(preferences.contains("test-key"))
    }

    @Test
    fun aWrongKeyAServerThatIsDownAndAPlainHttpUrlAreRefused() {
        // Kept so the final check can compare the stored URL with it after the server is closed
        // and the field edited.
        val url = server.baseUrl
        stored().run {
            // Written straight to the store, so the test connection can run at once without typing
            // on the screen.
            update(AiSettings(enabled = true, preset = ProviderPreset.CUSTOM, customBaseUrl = url, modelId = Model.STRICT.id))
            saveKey("wrong-key")
        }
        compose.launchApp().use {
            openAiSettings()
            click("ai-test-connection")
            compose.waitForText("The AI provider did not accept the API key.")
            // With the same settings, closing the server turns the button's result from a key
            // error into a reachability error.
            server.close()
            click("ai-test-connection")
            compose.waitForText("The AI provider could not be reached.")

            // The screen then shows the https form of the typed address, and the assertions below
            // show the http one was never stored.
            compose.onNodeWithTag("ai-base-url").performTextReplacement("http://example.com/v1")
            compose.waitForText("https://example.com/v1")
        }
        assertEquals(url, stored().settings.value.customBaseUrl)
        // A key the provider refused is still kept after the failed test connection.
        assertTrue(stored().hasKey)
    }
}

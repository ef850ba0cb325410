/*
 * Drives the achievement editor's AI suggestion flow in the running app against the StubAiServer.
 * Before each test the database is reset, a profile is saved and StubAndroidKeyStore is installed,
 * and configure() writes the AI settings and key before the app starts so the app sends its
 * requests to that server. A test opens the editor with a title and story, asks for a suggestion,
 * passes the privacy notice and then either applies chosen parts of the preview or sees the error
 * state. The server's recorded chat requests show whether anything was sent.
 */
package net.brareren.everdone.ui

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AchievementAiSuggestionTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = StubAiServer("test-key")

    @Before
    fun fresh() {
        resetDatabase()
        onRepository { saveProfile(ProfileEntity(name = "Anna")) }
        // Installed during setup so it is in place before configure() calls saveKey.
        StubAndroidKeyStore.install()
    }

    @After
    fun stop() = server.close()

    /** The app's own AI settings point at the stand-in server before it starts. */
    private fun configure(model: Model) = AiSettingsStore(appContext).run {
        // The CUSTOM preset with customBaseUrl set to the server's address, and the model id of
        // the given Model.
        update(AiSettings(enabled = true, preset = ProviderPreset.CUSTOM, customBaseUrl = server.baseUrl, modelId = model.id))
        // The same key the server was created with.
        saveKey("test-key")
    }

    /**
     * Opens a new editor from the profile's add button and types the title and story.
     */
    private fun openEditor(title: String, story: String) {
        compose.clickWhenShown("profile-add")
        compose.waitForTag("editor-title")
        compose.onNodeWithTag("editor-title").performTextInput(title)
        compose.onNodeWithTag("editor-story").performTextInput(story)
        // The suggest button lies below the fields, so the editor's list is scrolled to it before
        // any test clicks it.
        compose.onNodeWithTag("editor-list").performScrollToNode(hasTestTag("editor-ai-suggest"))
    }

    @Test
    fun aSuggestionComesBackOnlyAfterThePrivacyNoticeAndIsPreviewedAndApplied() {
        configure(Model.STRICT)
        compose.launchApp().use {
            // Extra spaces and a lower-case start in the title; the preview's "After:" line shows
            // the title trimmed, single-spaced and capitalised.
            openEditor("  ran my first   marathon ", "Finished the city marathon on 14 April 2024 in under four hours.")
            // Declining the notice sends nothing.
            compose.onNodeWithTag("editor-ai-suggest").performClick()
            compose.onNodeWithTag("ai-privacy-cancel").performClick()
            assertTrue(server.chatRequests.isEmpty())

            compose.onNodeWithTag("editor-ai-suggest").performClick()
            compose.onNodeWithTag("ai-privacy-continue").performClick()
            // Waits up to 30 seconds for the answer to reach the preview.
            compose.waitForTag("ai-preview-apply", 30_000)
            compose.onNodeWithText("After: Ran my first marathon").assertExists()
            compose.onNodeWithText("New direction").assertExists()
            // The date is ticked by default; the title, the new direction and the new skill by hand.
            listOf("ai-preview-title", "ai-preview-category", "ai-preview-skill-0", "ai-preview-apply").forEach { compose.onNodeWithTag(it).performClick() }
            // After applying, the editor shows the tidied title, the date 14 April 2024 taken from
            // the story, the Sport direction and the Endurance skill.
            compose.onNodeWithTag("editor-title").assertTextContains("Ran my first marathon")
            compose.onNodeWithTag("editor-date").assertTextContains("April 14, 2024")
            compose.onNodeWithText("Sport").assertExists()
            compose.onNodeWithTag("editor-skills").assertTextContains("Endurance")
            compose.onNodeWithTag("ai-duration").assertExists()
        }
        // Applying only fills the editor; nothing is saved, so no achievement is stored once the
        // app closes.
        assertTrue(onRepository { dao.allAchievements() }.isEmpty())
    }

    @Test
    fun anAnswerWithNoJsonEvenAfterRepairIsReportedAsUnreadable() {
        // The PROSE model's answer holds no JSON, before or after the repair request.
        configure(Model.PROSE)
        compose.launchApp().use {
            openEditor("Shipped the app", "Released version 1.0 in 2023.")
            compose.onNodeWithTag("editor-ai-suggest").performClick()
            compose.onNodeWithTag("ai-privacy-continue").performClick()
            // Waits for the error node, then for the message telling that the answer could not be
            // read.
            compose.waitForTag("ai-error", 30_000)
            compose.waitForText("The AI's answer could not be read.")
        }
    }
}

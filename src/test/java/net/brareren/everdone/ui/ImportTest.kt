/*
 * Exercises the text import screen in its local mode and its AI mode under Robolectric. Each test
 * starts from a reset database with a profile named Anna. The AI tests install StubAndroidKeyStore
 * and point the view model's settings at a StubAiServer that takes "stub-key", and the server is
 * closed after every test. A test types lines into the import field, asks for a preview, works on
 * the drafts through tags whose first number is the draft's position counted from zero, saves, and
 * then checks the stored achievements, each turned into one string.
 */
package net.brareren.everdone.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.MainActivity
import net.brareren.everdone.ai.AiSettings
import net.brareren.everdone.ai.ProviderPreset
import net.brareren.everdone.clickWhenShown
import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.CategoryEntity
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.data.SkillEntity
import net.brareren.everdone.domain.AchievementInput
import net.brareren.everdone.launchApp
import net.brareren.everdone.onRepository
import net.brareren.everdone.resetDatabase
import net.brareren.everdone.stubs.StubAiServer
import net.brareren.everdone.stubs.StubAndroidKeyStore
import net.brareren.everdone.waitForTag
import net.brareren.everdone.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ImportTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubAiServer("stub-key")

    @Before
    fun fresh() {
        resetDatabase()
        onRepository { saveProfile(ProfileEntity(name = "Anna")) }
    }

    @After
    fun stop() = server.close()

    @Test
    fun threeLinesBecomeDraftsAndTheSelectedOnesAreSavedWithTheirEdits() {
        compose.launchApp().use {
            openImport("Ran my first marathon\nLearned to play guitar\nVisited Japan")
            compose.onNodeWithTag("import-preview").performClick()
            // The analyzer's guesses: a direction per line, its section as the skills.
            for (guess in listOf("Sport", "Creativity", "Music", "Travel")) {
                // performScrollToNode fails if the list holds no node with that text, so this loop
                // asserts that every guess appears.
                compose.onNodeWithTag("import-drafts").performScrollToNode(hasText(guess))
            }
            compose.onNodeWithTag("import-drafts").performScrollToNode(hasTestTag("local-import-select-2"))
            // Drafts start selected. Clicking the third line's toggle leaves two, which is why the
            // button then reads "Save 2 achievements".
            compose.onNodeWithTag("local-import-select-2").performClick()
            compose.onNodeWithTag("import-drafts").performScrollToNode(hasText("Learned to play guitar"))
            // Edits the draft's title field in place. The stored title below shows the edit was
            // saved, not the analyzed line.
            compose.onNodeWithText("Learned to play guitar").performTextReplacement("Learned to play the guitar")
            compose.onNodeWithText("Save 2 achievements").performClick()
            compose.waitForTag("profile-settings")
        }
        val saved = onRepository { dao.allAchievements().sortedBy { it.id }.map { achievement(it.id)!! } }
        // Traced result: the marathon line goes to Sport with the skill Running, and the guitar
        // line goes to Creativity / Music with the skill Music, carrying the edited title.
        assertEquals(
            listOf("Ran my first marathon: Sport [Running]", "Learned to play the guitar: Creativity / Music [Music]"),
            saved.map { "${it.title}: ${it.categoryPathString} ${it.skillNames}" },
        )
    }

    @Test
    fun aStoredLineIsMarkedAsADuplicateAndABlankTitleBlocksSaving() {
        compose.launchApp().use {
            openImport("Ran my first marathon\nVisited Japan")
            // Saved after the text is typed but before the preview, so the duplicate mark must
            // come from the database as it is at preview time.
            onRepository { saveAchievementIfVersion(AchievementInput(AchievementEntity(title = "Ran my first marathon"), "Sport", emptyList())) }
            compose.onNodeWithTag("import-preview").performClick()
            compose.waitForTag("local-import-duplicate-0")
            // The unmerged tree finds the marker even where the row merges its children's
            // semantics.
            compose.onNodeWithTag("local-import-duplicate-0", useUnmergedTree = true).assertExists()
            compose.onNodeWithText("Already in Everdone").assertExists()
            // A title made only of a space counts as blank for this draft.
            compose.onNodeWithText("Ran my first marathon").performTextReplacement(" ")
            // Both drafts are still selected, so the button still reads "Save 2 achievements", and
            // the click must not leave the screen.
            compose.onNodeWithText("Save 2 achievements").performClick()
            compose.waitForIdle()
            // The drafts list is still shown. The check after closing shows only the seeded row
            // exists, so the valid "Visited Japan" draft was not saved either.
            compose.onNodeWithTag("import-drafts").assertExists()
        }
        assertEquals(listOf("Ran my first marathon"), onRepository { dao.allAchievements().map { it.title } })
    }

    @Test
    fun aStoryOfThreeEventsBecomesThreeDraftsSavedWithTheirDirectionsAndSkills() {
        onRepository {
            // Existing rows with fixed ids. The expected results below reuse Sport, Work,
            // Endurance and Kotlin from here, alongside directions and skills confirmed on screen.
            dao.saveCategory(CategoryEntity(1, "Sport", "sport"))
            dao.saveCategory(CategoryEntity(2, "Work", "work"))
            dao.saveSkill(SkillEntity(10, "Endurance", "endurance"))
            dao.saveSkill(SkillEntity(11, "Kotlin", "kotlin"))
        }
        compose.launchApp().use { app ->
            app.useAi(StubAiServer.Model.STRICT)
            // The three lines carry a month and year, a full date and a relative year. The
            // expected dates below are 2021-3, 2022-9, and last year with no month.
            openImport("In March 2021 I ran my first marathon.\nI gave a talk about Kotlin at a conference on 2022-09-15.\nLast year I graduated from an evening course.")
            compose.onNodeWithTag("import-mode-ai").performClick()
            compose.onNodeWithTag("import-preview").performClick()
            // The request goes to the server only after this privacy dialog is continued.
            compose.onNodeWithTag("import-ai-privacy-continue").performClick()
            compose.waitForTag("ai-import-select-0")
            // New directions are confirmed and new skills taken in by hand.
            for (tag in listOf("ai-import-confirm-category-1", "ai-import-skill-1-1", "ai-import-confirm-category-2", "ai-import-skill-2-0")) {
                // Off-screen drafts may not be in the tree until the list is scrolled to them.
                compose.onNodeWithTag("import-drafts").performScrollToNode(hasTestTag(tag))
                compose.onNodeWithTag(tag).performClick()
            }
            compose.onNodeWithText("Save 3 achievements").performClick()
            compose.waitForTag("profile-settings")
        }
        val saved = onRepository { dao.allAchievements().sortedBy { it.id }.map { achievement(it.id)!! } }
        assertEquals(
            listOf(
                "I ran my first marathon (2021-3): Sport [Endurance]",
                "I gave a talk about Kotlin at a conference (2022-9): Work / Talks [Kotlin, Public speaking]",
                "I graduated from an evening course (${LocalDate.now().year - 1}-null): Education [Learning]",
            ),
            saved.map { "${it.title} (${it.achievement.dateYear}-${it.achievement.dateMonth}): ${it.categoryPathString} ${it.skillNames.sorted()}" },
        )
    }

    @Test
    fun noRequestLeavesWithoutThePrivacyConfirmationAndAnUnreadableAnswerIsReported() {
        compose.launchApp().use { app ->
            app.useAi(StubAiServer.Model.PROSE)
            openImport("In 2020 I climbed Elbrus.")
            compose.onNodeWithTag("import-mode-ai").performClick()
            compose.onNodeWithTag("import-preview").performClick()
            // Cancel is matched only inside a dialog, so a Cancel elsewhere on screen cannot be
            // clicked by mistake.
            compose.onNode(hasText("Cancel") and hasAnyAncestor(isDialog())).performClick()
            compose.waitForIdle()
            // Checked after the cancel is handled: the refused privacy dialog must not have sent
            // any chat request.
            assertTrue(server.chatRequests.isEmpty())
            compose.onNodeWithTag("import-preview").performClick()
            compose.onNodeWithTag("import-ai-privacy-continue").performClick()
            compose.waitForText("The AI's answer could not be read.")
            compose.onNodeWithText("Try again").assertExists()
        }
    }

    private fun openImport(text: String) {
        compose.clickWhenShown("profile-import")
        compose.onNodeWithTag("import-text").performTextInput(text)
    }

    /** Points the app's AI settings at the stub server, as the AI settings screen does. */
    private fun ActivityScenario<MainActivity>.useAi(model: StubAiServer.Model) {
        StubAndroidKeyStore.install()
        onActivity {
            // ViewModelProvider on the activity gives the activity-scoped instance.
            val vm = ViewModelProvider(it)[EverdoneViewModel::class.java]
            vm.updateAiSettings(AiSettings(enabled = true, preset = ProviderPreset.CUSTOM, customBaseUrl = server.baseUrl, modelId = model.id))
            // saveAiKey reports whether the key was stored. Asserting it here stops a failed save
            // from showing up later as an unrelated AI error.
            assertTrue(vm.saveAiKey("stub-key"))
        }
    }
}

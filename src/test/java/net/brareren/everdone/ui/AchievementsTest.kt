/*
 * UI tests of the achievement collection, editor and details screens in the running app under
 * Robolectric. Each test resets the database and saves a profile, seeds any achievements through
 * onRepository, launches the app and drives it by test tags and visible text, and after the app
 * closes checks the stored rows through the repository or its DAO. Small helpers tap by tag,
 * scroll the editor's list to a tag, fill the category level dialog and write a PNG to pick as a
 * photo. The tests cover a full add and edit, a refused blank title with the unsaved-changes
 * prompt, an edit at a stale version, deletion together with its photo, and search and favourites.
 */
package net.brareren.everdone.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import net.brareren.everdone.appContext
import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.PhotoStorage
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.domain.AchievementDate
import net.brareren.everdone.domain.AchievementInput
import net.brareren.everdone.launchApp
import net.brareren.everdone.onRepository
import net.brareren.everdone.resetDatabase
import net.brareren.everdone.waitForTag
import net.brareren.everdone.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// 320dp wide: at more, a dialog holding a text field never gets idle under Robolectric
// (robolectric/robolectric#8460), and the date and direction dialogs hold one.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp-xhdpi")
class AchievementsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun fresh() {
        resetDatabase()
        onRepository { saveProfile(ProfileEntity(name = "Anna")) }
    }

    /**
     * Extensions on the rule, so steps read as compose.tap(tag).
     */
    private fun ComposeTestRule.tap(tag: String) = onNodeWithTag(tag).performClick()
    /**
     * Scrolls the editor's list until a node with the tag is shown, so it can be clicked or typed
     * into.
     */
    private fun ComposeTestRule.scrollEditorTo(tag: String) = onNodeWithTag("editor-list").performScrollToNode(hasTestTag(tag))

    /** Types a name into the category level dialog and takes it. */
    private fun ComposeTestRule.chooseLevel(button: String, name: String) {
        onNodeWithText(button).performClick()
        // The dialog's text field is found as the node with a set-text action under a dialog.
        onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(name)
        onNodeWithText("Use this direction").performClick()
    }

    /**
     * Rewrites the same cache file on each call with a 32×18 PNG and returns it.
     */
    private fun image() = File(appContext.cacheDir, "picked.png").also { ImageIO.write(BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "png", it) }

    @Test
    fun anAchievementAddedInTheEditorShowsInTheCollectionAndItsDetailsAndAnEditChangesIt() {
        // The scenario is used below to answer the gallery request from inside the activity.
        compose.launchApp().use { scenario ->
            compose.waitForTag("nav-everdone")
            compose.tap("nav-everdone")
            compose.waitForTag("empty-state-action")
            compose.tap("empty-state-action")
            compose.waitForTag("editor-title")
            compose.onNodeWithTag("editor-title").performTextInput("First marathon")
            compose.tap("editor-date")
            // Precision 1 with year 2021 and the month tagged date-month-3 give the date stored as
            // Month(2021, 3) and shown as March 2021.
            compose.tap("date-precision-1")
            compose.onNodeWithTag("date-year").performTextReplacement("2021")
            compose.tap("date-month-3")
            compose.tap("date-save")
            // A direction, then a subdirection under it, give the path "Sport / Running".
            compose.chooseLevel("Choose a direction", "Sport")
            compose.chooseLevel("Add a subdirection", "Running")
            compose.scrollEditorTo("editor-skills")
            // Comma-separated text becomes two skills.
            compose.onNodeWithTag("editor-skills").performTextInput("Endurance, Pacing")
            // A photo from the gallery, placed in the position dialog.
            compose.scrollEditorTo("editor-photo")
            compose.tap("editor-photo")
            compose.tap("photo-source-gallery")
            // Robolectric records the activity started for the gallery, and the test answers it
            // with RESULT_OK and data holding the PNG's file uri.
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image())))
            }
            // The picked photo opens the position dialog, which must be closed with done before
            // saving.
            compose.waitForTag("photo-position-done")
            compose.tap("photo-position-done")
            compose.scrollEditorTo("editor-save")
            compose.tap("editor-save")
            compose.waitForTag("collection-list")
            // The saved date is shown in the collection as "March 2021".
            compose.onNodeWithText("March 2021").assertExists()

            compose.onNodeWithText("First marathon").performClick()
            compose.waitForTag("details-title")
            compose.onNodeWithTag("details-date").assertTextEquals("March 2021")
            listOf("Sport", "Running", "Endurance", "Pacing").forEach { compose.onNodeWithText(it).assertExists() }

            // The edit starts from the details screen, so saving returns there.
            compose.tap("details-edit")
            compose.waitForTag("editor-title")
            compose.onNodeWithTag("editor-title").performTextReplacement("Berlin marathon")
            compose.scrollEditorTo("editor-save")
            compose.tap("editor-save")
            // Polls until the details title shows the new text.
            compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("details-title") and hasText("Berlin marathon")).fetchSemanticsNodes().isNotEmpty() }
        }
        // One save and one edit leave content version 1; the skills are sorted because their
        // stored order is not what is checked.
        val saved = onRepository { achievement(dao.allAchievements().single().id) }!!
        assertEquals("Berlin marathon", saved.title)
        assertEquals(AchievementDate.Month(2021, 3), saved.achievement.date)
        assertEquals("Sport / Running", saved.categoryPathString)
        assertEquals(listOf("Endurance", "Pacing"), saved.skillNames.sorted())
        assertEquals(1L, saved.achievement.contentVersion)
        // The cover uri points at a file that exists on disk.
        assertTrue(File(Uri.parse(saved.coverUri).path!!).exists())
    }

    @Test
    fun aBlankTitleIsRefusedAndLeavingWithChangesAsksFirst() {
        compose.launchApp().use {
            compose.waitForTag("profile-add")
            compose.tap("profile-add")
            compose.waitForTag("editor-title")
            // A title of spaces only counts as blank.
            compose.onNodeWithTag("editor-title").performTextInput("   ")
            compose.onNodeWithTag("editor-story").performTextInput("A story without a title")
            compose.scrollEditorTo("editor-save")
            // The save button is disabled, so the click saves nothing.
            compose.onNodeWithTag("editor-save").assertIsNotEnabled().performClick()
            // Closing with typed text asks about unsaved changes; discarding returns to the
            // profile screen.
            compose.tap("editor-close")
            compose.onNodeWithText("Unsaved changes").assertExists()
            compose.tap("editor-discard")
            compose.waitForTag("profile-add")
        }
        // Nothing was stored by the refused save or the discard.
        assertTrue(onRepository { dao.allAchievements() }.isEmpty())
    }

    @Test
    fun anEditAtAStaleVersionIsRefused() {
        onRepository { saveAchievementIfVersion(AchievementInput(AchievementEntity(title = "Old title"), "Work", emptyList())) }
        compose.launchApp().use {
            compose.waitForTag("nav-everdone")
            compose.tap("nav-everdone")
            compose.waitForText("Old title")
            compose.onNodeWithText("Old title").performClick()
            compose.waitForTag("details-edit")
            compose.tap("details-edit")
            compose.waitForTag("editor-title")
            // Another save moves the stored version on while the editor holds the old one.
            onRepository { saveAchievementIfVersion(AchievementInput(dao.allAchievements().single().copy(title = "Changed elsewhere"), "Work", emptyList())) }
            compose.onNodeWithTag("editor-title").performTextReplacement("Mine")
            compose.scrollEditorTo("editor-save")
            // The editor holds version 0 while the store is at 1, so the save is refused and
            // editor-failed shown.
            compose.tap("editor-save")
            compose.waitForTag("editor-failed")
        }
        // The stored title is still the one from the other save.
        assertEquals("Changed elsewhere", onRepository { dao.allAchievements() }.single().title)
    }

    @Test
    fun deletingInTheEditorRemovesTheAchievementAndItsUnusedPhoto() {
        val photo = onRepository {
            // The photo is copied into the app's storage and its uri kept as the cover, so its
            // removal can be checked on that file.
            PhotoStorage(appContext).copy(Uri.fromFile(image())).also {
                saveAchievementIfVersion(AchievementInput(AchievementEntity(title = "Summit", coverUri = it), "Sport", emptyList()))
            }
        }
        compose.launchApp().use {
            compose.waitForTag("nav-everdone")
            compose.tap("nav-everdone")
            compose.waitForText("Summit")
            compose.onNodeWithText("Summit").performClick()
            compose.waitForTag("details-edit")
            compose.tap("details-edit")
            compose.waitForTag("editor-list")
            compose.scrollEditorTo("editor-delete")
            compose.tap("editor-delete")
            compose.tap("editor-delete-confirm")
            // Waits until the editor has left the screen.
            compose.waitUntil(10_000) { compose.onAllNodesWithTag("editor-list").fetchSemanticsNodes().isEmpty() }
            // The empty collection shows its empty message.
            compose.waitForText("No achievements yet")
        }
        assertTrue(onRepository { dao.allAchievements() }.isEmpty())
        // The cover file is removed along with its only achievement.
        assertFalse(File(Uri.parse(photo).path!!).exists())
    }

    @Test
    fun searchFindsTitlesAndSkillsWithOrWithoutHashAndFavouritesOnlyShowsFavourites() {
        // The block's value is the last save's result, the Elbrus id, used for its favourite
        // toggle below.
        val elbrus = onRepository {
            saveAchievementIfVersion(AchievementInput(AchievementEntity(title = "Kotlin talk"), "Work", listOf("Public speaking")))
            saveAchievementIfVersion(AchievementInput(AchievementEntity(title = "Summit of Elbrus", favorite = true), "Sport", listOf("Endurance")))
        }
        compose.launchApp().use {
            compose.waitForTag("nav-everdone")
            compose.tap("nav-everdone")
            compose.waitForText("Kotlin talk")
            val search = compose.onNodeWithTag("collection-search")
            // Each triple is a query, the title expected to stay and the title expected to go:
            // "endur" matches the Endurance skill, "#Public" the Public speaking skill written
            // with a hash, and "kotlin" a title in another case.
            for ((query, found, hidden) in listOf(Triple("endur", "Summit of Elbrus", "Kotlin talk"), Triple("#Public", "Kotlin talk", "Summit of Elbrus"), Triple("kotlin", "Kotlin talk", "Summit of Elbrus"))) {
                search.performTextReplacement(query)
                // Waits until the hidden title is gone before checking the found one.
                compose.waitUntil(10_000) { compose.onAllNodesWithText(hidden).fetchSemanticsNodes().isEmpty() }
                compose.onNodeWithText(found).assertExists()
            }
            // No match shows "Nothing found"; its action brings the full list back.
            search.performTextReplacement("violin")
            compose.waitForText("Nothing found")
            compose.tap("empty-state-action")
            compose.waitForText("Kotlin talk")

            // The favourites filter leaves only the Elbrus achievement.
            compose.tap("collection-favorites")
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Kotlin talk").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Summit of Elbrus").assertExists()
            // Taking the last favourite back leaves the favourites empty.
            compose.tap("favorite-$elbrus")
            compose.waitForText("No favorites yet")
        }
        // The tap in the list cleared the stored favorite flag.
        assertTrue(onRepository { dao.allAchievements() }.none { it.favorite })
    }
}

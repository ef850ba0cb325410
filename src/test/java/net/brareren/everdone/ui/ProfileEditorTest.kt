/*
 * Checks the profile editor reached through profile settings. One test changes the name and the
 * about text and finds them on the profile home. The other clears the name, checks that saving is
 * disabled, and checks that leaving asks before dropping the changes. Each test starts from a
 * reset database holding the profile Anna, Climber.
 */
package net.brareren.everdone.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import net.brareren.everdone.clickWhenShown
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.launchApp
import net.brareren.everdone.onRepository
import net.brareren.everdone.resetDatabase
import net.brareren.everdone.waitForTag
import net.brareren.everdone.waitForText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ProfileEditorTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun fresh() {
        resetDatabase()
        onRepository { saveProfile(ProfileEntity(name = "Anna", description = "Climber")) }
    }

    private fun openEditor() {
        compose.clickWhenShown("profile-settings")
        compose.clickWhenShown("settings-profile")
        compose.waitForTag("profile-editor-name")
    }

    @Test
    fun editingTheNameAndDescriptionChangesTheProfileHome() {
        compose.launchApp().use {
            openEditor()
            // Cleared first because performTextInput inserts into the existing text instead of
            // replacing it.
            compose.onNodeWithTag("profile-editor-name").performTextClearance()
            compose.onNodeWithTag("profile-editor-name").performTextInput("Anna Maria")
            compose.onNodeWithTag("profile-editor-about").performTextClearance()
            compose.onNodeWithTag("profile-editor-about").performTextInput("Climber and runner")
            compose.onNodeWithTag("profile-editor-save").performClick()
            // The editor leaves once the details are stored; settings is under it.
            compose.waitForTag("settings-profile")
            // Back from settings returns to the profile home, where the new name and about text
            // must show.
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForText("Anna Maria")
            compose.onNodeWithText("Climber and runner").assertExists()
        }
    }

    @Test
    fun aBlankNameIsRefusedAndLeavingAsksBeforeDroppingTheChanges() {
        compose.launchApp().use {
            openEditor()
            compose.onNodeWithTag("profile-editor-name").performTextClearance()
            // Clearing the name alone brings up this hint and turns save off, without any save
            // attempt.
            compose.onNodeWithText("Enter your name").assertExists()
            compose.onNodeWithTag("profile-editor-save").assertIsNotEnabled()
            // With unsaved edits, Back opens the confirmation instead of leaving.
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForText("Unsaved changes")
            compose.onNodeWithTag("profile-editor-discard").performClick()
            compose.waitForTag("settings-profile")
        }
        // Discarding left the stored name as Anna.
        assertEquals("Anna", onRepository { dao.profileSnapshot() }?.name)
    }
}

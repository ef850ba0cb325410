/*
 * Drives the app under Robolectric on a fixed phone-sized screen, checking that settings open from
 * the profile and that the sample-data entry fills the store. Each test empties the database and
 * then saves a profile, so the app opens on the profile home rather than onboarding. The first
 * test walks into each settings entry and back again, one screen at a time. The second presses the
 * sample-data entry, checks the profile and collection it leaves, and then counts the stored
 * achievements directly once the app is closed.
 */
package net.brareren.everdone.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import net.brareren.everdone.clickWhenShown
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.launchApp
import net.brareren.everdone.onRepository
import net.brareren.everdone.resetDatabase
import net.brareren.everdone.waitForApp
import net.brareren.everdone.waitForTag
import net.brareren.everdone.waitForText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun fresh() = resetDatabase()

    @Test
    fun settingsOpensFromTheProfileAndEachEntryOpensItsScreen() {
        onRepository { saveProfile(ProfileEntity(name = "Anna")) }
        compose.launchApp().use {
            compose.clickWhenShown("profile-settings")
            compose.clickWhenShown("settings-profile")
            compose.waitForTag("profile-editor-name")
            compose.onNodeWithContentDescription("Back").performClick()
            compose.clickWhenShown("settings-notifications")
            compose.waitForTag("notifications-enabled")
            // Back from notifications lands on settings again, which the wait on
            // settings-notifications confirms before the last Back returns to the profile home.
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForTag("settings-notifications")
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForTag("profile-settings")
        }
    }

    @Test
    fun fillingSampleDataGivesTheSampleProfileAndTwentyAchievements() {
        onRepository { saveProfile(ProfileEntity(name = "Anna")) }
        compose.launchApp().use {
            compose.clickWhenShown("profile-settings")
            compose.waitForTag("settings-seed")
            // The seed entry may sit below the visible part of the settings screen at this 891dp
            // height, so it is scrolled into view before the click.
            compose.onNodeWithTag("settings-seed").performScrollTo().performClick()
            // The toast is the only sign that seeding has finished, so the test polls
            // Robolectric's latest toast text before going back.
            compose.waitForApp { ShadowToast.getTextOfLatestToast() == "Sample data added" }
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForText("Alex Morgan")
            compose.onNodeWithText("Runner, amateur guitarist and curious traveller.").assertExists()
            compose.onNodeWithText("20 achievements").assertExists()
            compose.onNodeWithTag("nav-everdone").performClick()
            compose.waitForTag("collection-list")
            // performScrollToNode fails when no child of the list matches, so scrolling to each
            // title proves it is in the list, even when it lies beyond the first screen.
            for (title in listOf("Ran my first marathon", "Finished a ceramics course")) {
                compose.onNodeWithTag("collection-list").performScrollToNode(hasText(title))
            }
        }
        // Reads the store after the app has closed, so the "20 achievements" shown on the profile
        // is matched by the stored rows and not only by the text.
        assertEquals(20, onRepository { dao.allAchievements() }.size)
    }
}

/*
 * Tests the first start and the profile home. It covers onboarding from an empty database, the
 * refusal of a blank name, the counts and memory card drawn from stored achievements, and back
 * navigation after repeated tab switches. Every test begins from an emptied database. Where a
 * profile is saved before launch, the app opens on the profile home instead of onboarding. Checks
 * against the repository run after the use block has closed the app.
 */
package net.brareren.everdone.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.domain.AchievementInput
import net.brareren.everdone.launchApp
import net.brareren.everdone.onRepository
import net.brareren.everdone.resetDatabase
import net.brareren.everdone.waitForTag
import net.brareren.everdone.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun freshDatabase() = resetDatabase()

    @Test
    fun aProfileMadeInOnboardingOpensTheProfileHomeAndSurvivesARestart() {
        compose.launchApp().use {
            compose.waitForTag("onboarding-name")
            compose.onNodeWithTag("onboarding-name").performTextInput("Anna Maria")
            compose.onNodeWithTag("onboarding-about").performTextInput("Climber")
            compose.onNodeWithTag("onboarding-begin").performClick()
            // The entered name and the add button on the profile home show that onboarding handed
            // over to it.
            compose.waitForText("Anna Maria")
            compose.onNodeWithTag("profile-add").assertExists()
        }
        // The about text is not asserted on screen, so it is checked in the stored profile; the
        // next test expects profileSnapshot to give null when no profile was made.
        assertEquals("Climber", onRepository { dao.profileSnapshot() }?.description)
        // Relaunching lands straight on the profile home, since a profile is now stored.
        compose.launchApp().use {
            compose.waitForTag("profile-settings")
            compose.onNodeWithText("Anna Maria").assertExists()
        }
    }

    @Test
    fun aBlankNameCreatesNoProfile() {
        compose.launchApp().use {
            compose.waitForTag("onboarding-name")
            // Spaces only count as a blank name, so the begin button must stay disabled.
            compose.onNodeWithTag("onboarding-name").performTextInput("   ")
            // The click on the disabled button has no effect; the name field still being present
            // shows the screen did not move on.
            compose.onNodeWithTag("onboarding-begin").assertIsNotEnabled().performClick()
            compose.onNodeWithTag("onboarding-name").assertExists()
        }
        assertNull(onRepository { dao.profileSnapshot() })
    }

    @Test
    fun storedAchievementsShowTheirCountsAndAMemoryOnTheProfileHome() {
        onRepository {
            saveProfile(ProfileEntity(name = "Anna"))
            // Both achievements fall under Sport and share Endurance, which gives 2 achievements
            // and 2 skills (Endurance, Pacing) in all, both in the header and for Sport.
            saveAchievementIfVersion(AchievementInput(AchievementEntity(title = "Summit of Elbrus", dateYear = 2019), "Sport / Mountains", listOf("Endurance")))
            saveAchievementIfVersion(AchievementInput(AchievementEntity(title = "First marathon"), "Sport / Running", listOf("Endurance", "Pacing")))
        }
        compose.launchApp().use {
            compose.waitForTag("profile-memory")
            // The header counts every achievement and skill; the Sport direction holds them all.
            compose.onAllNodesWithText("2 achievements · 2 skills").assertCountEquals(2)
            // Only the first achievement has a date, so 2019 is the only year available for the
            // "Since" line.
            compose.onNodeWithText("Since 2019").assertExists()
            compose.onNodeWithTag("profile-memory-next").assertExists()
            compose.onNodeWithText("Sport").assertExists()
        }
    }

    @Test
    fun switchingTabsDoesNotGrowTheBackStack() {
        onRepository { saveProfile(ProfileEntity(name = "Anna")) }
        compose.launchApp().use { scenario ->
            compose.waitForTag("profile-settings")
            // Five tab clicks, some repeated; if each one added a back stack entry, a single Back
            // would not reach the profile.
            for (tab in listOf("nav-timeline", "nav-skills", "nav-everdone", "nav-timeline", "nav-skills")) {
                compose.onNodeWithTag(tab).performClick()
            }
            // Lets the last navigation settle before the back presses are sent straight to the
            // activity's dispatcher.
            compose.waitForIdle()
            // One Back from the last tab returns to the profile home.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForTag("profile-settings")
            scenario.onActivity {
                // A second Back leaves the start screen, so the activity finishes; a leftover tab
                // entry would have kept it open.
                it.onBackPressedDispatcher.onBackPressed()
                assertTrue(it.isFinishing)
            }
        }
    }
}

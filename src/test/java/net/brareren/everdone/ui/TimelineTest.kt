/*
 * Tests the timeline tab: grouping by year and month, collapsing a year, jumping to a year, and
 * the empty and undated hints. add() saves an achievement with an optional year, month and day.
 * rows() flattens the timeline list into one string per composed row, so that a test can compare
 * the whole shown order in one assertion.
 */
package net.brareren.everdone.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import net.brareren.everdone.clickWhenShown
import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.domain.AchievementInput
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
class TimelineTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun fresh() = resetDatabase()

    private fun add(title: String, year: Int? = null, month: Int? = null, day: Int? = null) = onRepository {
        // The path and skills are left empty; only the title and the date parts vary between
        // achievements.
        save(AchievementInput(AchievementEntity(title = title, dateYear = year, dateMonth = month, dateDay = day), "", emptyList()))
    }

    private fun openTimeline() {
        compose.clickWhenShown("nav-timeline")
    }

    /** The texts of the timeline's composed rows, top to bottom (a row of several nodes gives one each). */
    private fun rows(): List<String> = compose.onNodeWithTag("timeline-list").onChildren().fetchSemanticsNodes().map { node ->
        (node.config.getOrNull(SemanticsProperties.Text) ?: node.children.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() })
            .joinToString(" ")
    }.filter { it.isNotBlank() }

    @Test
    fun achievementsGroupByYearAndMonthInDateOrderWithYearOnlyAndUndatedApart() {
        onRepository { saveProfile(ProfileEntity(name = "Anna")) }
        // Two March 2024 entries, one with a day and one without; then a year-only 2024 entry, a
        // full 2022 date, and one with no date.
        add("Spring race", 2024, 3)
        add("Marathon", 2024, 3, 5)
        add("Year of running", 2024)
        add("Summer trip", 2022, 7, 10)
        add("Someday")
        compose.launchApp().use {
            openTimeline()
            compose.waitForText("Someday")
            // Expected order: the newer year comes first. Within March, the dated Marathon
            // precedes the day-less Spring race. Year-only entries sit under "Throughout the year"
            // after the months, and undated ones come last under "Date unknown". The 2024 count of
            // 3 includes the year-only entry.
            assertEquals(
                listOf("Timeline", "2024 3 achievements", "MARCH", "Marathon March 5", "Spring race", "Throughout the year", "Year of running",
                    "2022 1 achievement", "JULY", "Summer trip July 10", "Date unknown", "Someday"),
                rows(),
            )
            // Collapsing 2024 removes its rows, while 2022 stays open and its entry can still be
            // clicked.
            compose.onNodeWithTag("timeline-collapse-2024").performClick()
            compose.onNodeWithText("Marathon").assertDoesNotExist()
            compose.onNodeWithText("Summer trip").performClick()
            compose.waitForTag("details-title")
            compose.onNodeWithTag("details-title").assertTextEquals("Summer trip")
        }
    }

    @Test
    fun choosingAYearExpandsItAndBringsItIntoView() {
        onRepository { saveProfile(ProfileEntity(name = "Anna")) }
        // Twelve months of 2024 fill the list, so "Old times" from 2019 is not composed at first.
        for (month in 1..12) add("Month $month", 2024, month)
        add("Old times", 2019, 5)
        compose.launchApp().use {
            openTimeline()
            compose.waitForTag("timeline-year-2024")
            compose.onNodeWithText("Old times").assertDoesNotExist()
            // The jump choice for 2019 is reached through the 2024 year header.
            compose.onNodeWithTag("timeline-year-2024").performClick()
            compose.onNodeWithTag("timeline-jump-2019").performClick()
            compose.waitForText("Old times")
            // assertIsDisplayed requires the 2019 header to be on screen, not merely composed.
            compose.onNodeWithTag("timeline-year-2019").assertIsDisplayed()
        }
    }

    @Test
    fun anEmptyTimelineSaysSoAndUndatedAchievementsAloneGetTheHint() {
        onRepository { saveProfile(ProfileEntity(name = "Anna")) }
        compose.launchApp().use {
            openTimeline()
            compose.waitForText("Your timeline is empty")
            // Saved while the app is open, so the timeline has to update from the store without a
            // relaunch.
            add("Someday")
            // An achievement with no date gets the date hint in place of the empty message.
            compose.waitForText("Add a date to place these achievements on the timeline.")
            compose.onNodeWithText("Someday").assertExists()
        }
    }
}

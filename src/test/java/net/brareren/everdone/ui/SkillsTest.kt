/*
 * Tests the skills map and list, a direction focused from the profile, and the appearance editor
 * for a direction. Before each test, the database is seeded with three achievements under two top
 * directions. The setup records the ids the repository assigns to achievements, categories and
 * skills in three maps. The tests build the UI's test tags from those ids, such as category:<id>,
 * skill-row:<id> and evidence:<id>. Each test launches the app inside use, so the app is closed
 * before any check made directly on the repository.
 */
package net.brareren.everdone.ui

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import net.brareren.everdone.clickWhenShown
import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.NodeAppearanceEntity
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.domain.AchievementInput
import net.brareren.everdone.launchApp
import net.brareren.everdone.onRepository
import net.brareren.everdone.resetDatabase
import net.brareren.everdone.ui.screens.NodeColors
import net.brareren.everdone.waitForTag
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SkillsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Filled in fresh(): keyed by short names chosen here for achievements, and by stored name for
     * categories and skills.
     */
    private val achievements = mutableMapOf<String, Long>()
    private val categories = mutableMapOf<String, Long>()
    private val skills = mutableMapOf<String, Long>()

    /** Sport holds Running (Endurance, Discipline) and Swimming (Endurance); Music holds Guitar. */
    @Before
    fun fresh() {
        resetDatabase()
        onRepository {
            saveProfile(ProfileEntity(name = "Anna"))
            // The path "Sport / Running" yields both a Sport and a Running category, which is why
            // Running and Swimming can later be looked up by name in categories.
            this@SkillsTest.achievements["marathon"] = save(AchievementInput(AchievementEntity(title = "Marathon", dateYear = 2024, dateMonth = 3, dateDay = 5), "Sport / Running", listOf("Endurance", "Discipline")))
            this@SkillsTest.achievements["lake"] = save(AchievementInput(AchievementEntity(title = "Lake crossing", dateYear = 2023, dateMonth = 8), "Sport / Swimming", listOf("Endurance")))
            this@SkillsTest.achievements["concert"] = save(AchievementInput(AchievementEntity(title = "First concert", dateYear = 2022), "Music", listOf("Guitar")))
            // Read back after the saves because the ids come from the store; every category and
            // skill name seeded here is distinct, so no map entry is overwritten.
            allCategories().forEach { this@SkillsTest.categories[it.name] = it.id }
            allSkills().forEach { this@SkillsTest.skills[it.name] = it.id }
        }
    }

    private fun openSkillsTab() {
        compose.clickWhenShown("nav-skills")
        // Waits for the Sport node, whose id is known only after fresh(), as the sign that the map
        // has been drawn.
        compose.waitForTag("category:${categories["Sport"]}")
    }

    @Test
    fun skillsOfNestedDirectionsShowOnTheMapAndInTheListWithTheirCountsAndSearchNarrowsTheList() {
        compose.launchApp().use {
            openSkillsTab()
            // The counts follow from the seed: Sport holds the marathon and the lake crossing,
            // Music only the concert; the wording "1 achievements" is what the screen is expected
            // to show.
            compose.onNodeWithContentDescription("Sport, 2 achievements").assertExists()
            compose.onNodeWithContentDescription("Music, 1 achievements").assertExists()
            compose.onNodeWithTag("skills-list-tab").performClick()
            // Endurance is attached to two achievements and Guitar to one.
            compose.onNodeWithTag("skill-row:${skills["Endurance"]}").assertTextContains("2 achievements", substring = true)
            compose.onNodeWithTag("skill-row:${skills["Guitar"]}").assertTextContains("1 achievements", substring = true)
            // Search ignores case: "GUI" keeps Guitar and hides Endurance.
            compose.onNodeWithTag("skills-search").performTextInput("GUI")
            compose.onNodeWithTag("skill-row:${skills["Guitar"]}").assertExists()
            compose.onNodeWithTag("skill-row:${skills["Endurance"]}").assertDoesNotExist()
            // performTextReplacement replaces the whole query, so "chess" alone is searched and
            // matches no skill.
            compose.onNodeWithTag("skills-search").performTextReplacement("chess")
            compose.onNodeWithText("No skills match your search.").assertExists()
        }
    }

    @Test
    fun aBranchFocusedFromTheProfileShowsItsChildrenAndItsSkillsTheirAchievements() {
        compose.launchApp().use {
            val branch = "profile-branch-${categories["Sport"]}"
            compose.waitForTag("profile-settings")
            // The branch row may lie below the visible profile, so the single scrollable container
            // is scrolled to it first; onNode fails if more than one node offers a scroll-to-node
            // action.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag(branch))
            compose.onNodeWithTag(branch).performClick()
            compose.waitForTag("category:${categories["Running"]}")
            compose.onNodeWithTag("category:${categories["Swimming"]}").assertExists()
            // Focusing Sport shows only its children; the other top direction leaves the map.
            compose.onNodeWithTag("category:${categories["Music"]}").assertDoesNotExist()
            // Endurance was shown in both children; the tie goes to Running by name.
            compose.onNodeWithTag("skill:${skills["Endurance"]}").performClick()
            compose.waitForTag("skill-details")
            // Skill details list every achievement carrying Endurance, across both children of
            // Sport.
            compose.onNodeWithTag("evidence:${achievements["marathon"]}").assertExists()
            compose.onNodeWithTag("evidence:${achievements["lake"]}").assertExists()
            compose.onNodeWithTag("skill-category:${categories["Swimming"]}").performClick()
            compose.waitForTag("category-details")
            // Swimming's details count only its own content: the lake crossing with Endurance.
            compose.onNodeWithText("1 achievements · 1 skills").assertExists()
            compose.onNodeWithTag("evidence:${achievements["lake"]}").assertExists()
            compose.onNodeWithTag("evidence:${achievements["marathon"]}").assertDoesNotExist()
            compose.onNodeWithTag("evidence:${achievements["lake"]}").performClick()
            compose.waitForTag("details-title")
            compose.onNodeWithTag("details-title").assertTextEquals("Lake crossing")
        }
    }

    /** Robolectric loops on a text field in a dialog wider than its default 320dp (issue 8460). */
    @Test
    @Config(qualifiers = "w320dp-h891dp-xhdpi")
    fun aChosenIconAndColourAreStoredAndShownAfterARestart() {
        // getValue fails at once if the seed produced no Sport category, instead of building a tag
        // that contains null.
        val sport = categories.getValue("Sport")
        compose.launchApp().use {
            openSkillsTab()
            compose.onNodeWithTag("category:$sport").performClick()
            compose.onNodeWithContentDescription("Direction details").performClick()
            compose.clickWhenShown("category-customize")
            compose.onNodeWithTag("icon-search").performTextInput("hiking")
            compose.onNodeWithTag("icon-choice:hiking").performClick()
            // color-choice:2 is the third entry of NodeColors, which the stored appearance below
            // is compared against.
            compose.onNodeWithTag("color-choice:2").performClick()
            compose.onNodeWithTag("appearance-save").performClick()
            compose.waitForTag("node-icon:hiking")
        }
        // The appearance is stored under the key category:<id> with the chosen icon and the colour
        // value from NodeColors, and it is the only stored appearance.
        assertEquals(
            listOf(NodeAppearanceEntity("category:$sport", "hiking", NodeColors[2])),
            onRepository { dao.allAppearances() },
        )
        // A second launch over the same database shows the icon again, so it is read back from
        // storage and not only held in screen state.
        compose.launchApp().use {
            openSkillsTab()
            compose.onNodeWithTag("category:$sport").assertExists()
            compose.waitForTag("node-icon:hiking")
        }
    }
}

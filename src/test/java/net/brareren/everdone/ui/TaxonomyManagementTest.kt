/*
 * Tests renaming, merging and deleting skills and directions on the taxonomy screen, which is
 * reached through settings. Each test starts from an emptied database holding one profile. Small
 * helpers save an achievement under a path with skills, look up a skill's id by name, and read an
 * achievement's skill names, so the store can be checked around each UI action. act() opens a
 * row's actions by clicking the row and then picks one action by its tag. Each test follows that
 * with the dialog's name field or confirm button.
 */
package net.brareren.everdone.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import net.brareren.everdone.clickWhenShown
import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.AppearanceKeys
import net.brareren.everdone.data.CategoryEntity
import net.brareren.everdone.data.NodeAppearanceEntity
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

// 320dp wide: at more, a dialog holding a text field never gets idle under Robolectric.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp-xhdpi")
class TaxonomyManagementTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun fresh() {
        resetDatabase()
        onRepository { saveProfile(ProfileEntity(name = "Anna")) }
    }

    /**
     * Returns the id that the repository's save gives back, used later to read the achievement's
     * skills.
     */
    private fun save(title: String, path: String, vararg skills: String) =
        onRepository { save(AchievementInput(AchievementEntity(title = title), path, skills.toList())) }

    /**
     * single throws unless exactly one skill has exactly this name.
     */
    private fun skillId(name: String) = onRepository { allSkills().single { it.name == name }.id }

    /**
     * The !! makes a missing achievement fail the test at once.
     */
    private fun skillNames(id: Long) = onRepository { achievement(id)!!.skillNames }

    /** Profile home -> settings -> taxonomy, then the actions of one row. */
    private fun openTaxonomy() {
        compose.clickWhenShown("profile-settings")
        compose.clickWhenShown("settings-taxonomy")
        compose.waitForTag("taxonomy-list")
    }

    private fun act(row: String, action: String) {
        compose.waitForTag(row)
        // Clicking the row reveals its actions, from which the given action tag is then chosen.
        compose.onNodeWithTag(row).performClick()
        compose.onNodeWithTag(action).performClick()
    }

    @Test
    fun aSkillIsRenamedEverywhereAndANameThatExistsIsRefused() {
        val race = save("Race", "Sport", "Running", "Swimming")
        val running = skillId("Running")
        compose.launchApp().use {
            openTaxonomy()
            act("taxonomy-skill-$running", "taxonomy-rename")
            // Despite the extra spaces and lower case, this name still clashes with Swimming, so
            // it must be refused.
            compose.onNodeWithTag("taxonomy-name").performTextReplacement(" swimming ")
            compose.onNodeWithTag("taxonomy-save").performClick()
            compose.waitForText("A skill with this name already exists.")
            // Checked while the app is still open: the refusal must leave the achievement's skills
            // unchanged.
            assertEquals(listOf("Running", "Swimming"), skillNames(race).sorted())

            // The dialog stays open after the refusal, so the name is replaced in place and saved
            // again.
            compose.onNodeWithTag("taxonomy-name").performTextReplacement("Trail running")
            compose.onNodeWithTag("taxonomy-save").performClick()
            compose.waitForText("Trail running")
            // The new name reaches the achievement's skills, not only the list row.
            assertEquals(listOf("Swimming", "Trail running"), skillNames(race).sorted())
        }
    }

    @Test
    fun mergingMovesTheAchievementsAndTheNodeAppearanceToTheTarget() {
        val race = save("Race", "Sport", "Jogging")
        val marathon = save("Marathon", "Sport", "Running")
        val jogging = skillId("Jogging")
        val running = skillId("Running")
        // The appearance is keyed by the source skill, so the merge has to move it to Running's
        // key.
        val star = NodeAppearanceEntity(AppearanceKeys.skill(jogging), "star", 0xFF2E7D32)
        onRepository { saveNodeAppearance(star) }
        compose.launchApp().use {
            openTaxonomy()
            act("taxonomy-skill-$jogging", "taxonomy-merge")
            // A row tagged with Running's id can exist both in the taxonomy list and in the merge
            // picker; the ancestor matcher selects the one inside the picker.
            compose.onNode(hasTestTag("taxonomy-skill-$running") and hasAnyAncestor(hasTestTag("taxonomy-merge-list"))).performClick()
            compose.onNodeWithTag("taxonomy-merge-confirm").performClick()
            // Polls the store for up to 10 seconds until only one skill remains.
            compose.waitUntil(10_000) { onRepository { allSkills() }.size == 1 }
        }
        assertEquals(listOf("Running"), skillNames(race))
        assertEquals(listOf("Running"), skillNames(marathon))
        // Only the node id changes; the icon and colour are kept, and nothing is left under
        // Jogging's key.
        assertEquals(listOf(star.copy(nodeId = AppearanceKeys.skill(running))), onRepository { dao.allAppearances() })
    }

    @Test
    fun anEmptyDirectionIsDeletedAndOneInUseIsRefused() {
        save("Race", "Sport / Running")
        // Music is written straight through the dao with no achievements and no parent, which
        // makes it the empty direction; its nameKey is given by hand.
        onRepository { dao.saveCategory(CategoryEntity(name = "Music", nameKey = "music")) }
        val ids = onRepository { allCategories().associate { it.name to it.id } }
        compose.launchApp().use {
            openTaxonomy()
            compose.onNodeWithTag("taxonomy-tab-categories").performClick()
            // Sport holds the Running subdirection, so deleting it is refused.
            act("taxonomy-category-${ids["Sport"]}", "taxonomy-delete")
            compose.onNodeWithTag("taxonomy-delete-confirm").performClick()
            compose.waitForText("Only a direction without achievements or subdirections can be deleted.")
            compose.onNodeWithText("Cancel").performClick()

            act("taxonomy-category-${ids["Music"]}", "taxonomy-delete")
            compose.onNodeWithTag("taxonomy-delete-confirm").performClick()
            // Two categories left means only Music was removed.
            compose.waitUntil(10_000) { onRepository { allCategories() }.size == 2 }
        }
        assertEquals(listOf("Running", "Sport"), onRepository { allCategories().map { it.name }.sorted() })
    }
}

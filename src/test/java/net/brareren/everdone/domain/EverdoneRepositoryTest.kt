/*
 * Exercises EverdoneRepository on a Room database opened the way the app opens it. The tests cover
 * how category paths and skill names are trimmed, matched regardless of case and shared, how
 * content versions guard edits and deletes, how the profile photo is swapped only while the
 * expected one is stored, and how skills and categories are renamed, merged and deleted with
 * conflicts refused. Achievements are written only through saveAchievementIfVersion and read back
 * from the first emission of the achievements flow, and the database is closed after each test.
 */
package net.brareren.everdone.domain

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.AppearanceKeys
import net.brareren.everdone.data.EverdoneDatabase
import net.brareren.everdone.data.NodeAppearanceEntity
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.data.withTaxonomyGuards
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EverdoneRepositoryTest {
    // Built as EverdoneDatabase.get() builds it, but fresh for each test.
    private val database = Room.databaseBuilder(
        ApplicationProvider.getApplicationContext<Context>(), EverdoneDatabase::class.java, "everdone.db",
    ).addMigrations(*EverdoneDatabase.ALL_MIGRATIONS).withTaxonomyGuards().build()
    /**
     * Reads and writes in every test go through this one repository over the field's database.
     */
    private val repository = EverdoneRepository(database)

    @After
    fun close() = database.close()

    /**
     * Id 0 with version 0 makes a new achievement; a stored id with the version the caller last
     * saw makes an edit.
     */
    private fun input(title: String, path: String, vararg skills: String, id: Long = 0L, version: Long = 0L) =
        AchievementInput(AchievementEntity(id = id, title = title, contentVersion = version), path, skills.toList())

    /**
     * single throws if the id is missing, so this also asserts that the row exists.
     */
    private suspend fun stored(id: Long) = repository.achievements.first().single { it.id == id }

    @Test
    fun achievementIsSavedWithCategoryPathAndSkillsAndEmittedByTheFlows() = runBlocking {
        // Spaces around the path are trimmed, and "Endurance" and "endurance " collapse into one
        // skill that keeps the first spelling.
        val id = repository.saveAchievementIfVersion(input("Marathon", " Sport / Running ", "Endurance", "endurance ", "Pacing"))
        // For a new achievement the return value is the new row id.
        assertTrue(id > 0)
        val saved = stored(id)
        assertEquals("Sport / Running", saved.categoryPathString)
        assertEquals(listOf("Endurance", "Pacing"), saved.skillNames)
        // A second save under the same path and skill reuses them.
        repository.saveAchievementIfVersion(input("Half marathon", "sport/running", "PACING"))
        // "sport/running" matches the stored path regardless of case and without spaces around the
        // slash, so only the two categories exist, listed by name.
        assertEquals(listOf("Running", "Sport"), repository.categories.first().map { it.name })
        // "PACING" reuses Pacing instead of adding a third skill.
        assertEquals(listOf("Endurance", "Pacing"), repository.skills.first().map { it.name })
        val model = repository.skillsReadModel.first()
        // The single root in the skills read model counts both achievements.
        assertEquals(2, model.roots.single().evidenceCount)
        // Pacing is on both achievements, so its count is 2.
        assertEquals(2, model.allSkills.single { it.skill.name == "Pacing" }.evidenceCount)
    }

    @Test
    fun editOrDeleteAtAStaleContentVersionIsRefused() = runBlocking {
        val id = repository.saveAchievementIfVersion(input("Draft", "Work", "Writing"))
        // For an edit the return value is the new content version: 0 becomes 1.
        assertEquals(1L, repository.saveAchievementIfVersion(input("First edit", "Work", "Writing", id = id, version = 0L)))
        assertEquals(1L, stored(id).achievement.contentVersion)
        // Another editor still holding version 0 can neither overwrite nor delete it.
        assertEquals(0L, repository.saveAchievementIfVersion(input("Stale edit", "Home", id = id, version = 0L)))
        // deleteAchievementIfVersion returns the number of rows removed, 0 when the version does
        // not match.
        assertEquals(0, repository.deleteAchievementIfVersion(id, 0L))
        // The refused edit changed neither title, category nor skills; nothing of it was applied.
        val kept = stored(id)
        assertEquals("First edit", kept.title)
        assertEquals("Work", kept.categoryPathString)
        assertEquals(listOf("Writing"), kept.skillNames)
        // With the current version 1 the delete removes the row, and the repository then finds
        // nothing under the id.
        assertEquals(1, repository.deleteAchievementIfVersion(id, 1L))
        assertNull(repository.achievement(id))
    }

    @Test
    fun profilePhotoIsReplacedOnlyWhileTheExpectedOneIsStored() = runBlocking {
        repository.saveProfile(ProfileEntity(name = "Ada"))
        // A focal point and a scale of 2 that must be stored with the uri.
        val transform = PhotoTransform(PhotoFocalPoint(0.2f, 0.8f), 2f)
        // The stored uri is compared with the expected one, null here, and only on a match are the
        // new uri and transform written; the result tells whether they were.
        assertTrue(repository.replaceProfilePhoto(null, "file:///a.img", transform))
        // Still expecting null while a.img is stored, so false is returned and b.img is not
        // written.
        assertFalse(repository.replaceProfilePhoto(null, "file:///b.img"))
        val profile = repository.profile.first()!!
        assertEquals("file:///a.img", profile.profilePhotoUri)
        assertEquals(transform, profile.photoTransform)
        // Returns the rows changed, 1 for the single profile.
        assertEquals(1, repository.updateProfileDetails("Ada L.", "Engineer"))
        assertEquals("Engineer", repository.profile.first()!!.description)
    }

    @Test
    fun skillsAreRenamedMergedAndDeletedWithConflictsRefused() = runBlocking {
        // Talk holds both skills and App only Java, so the merge below touches one achievement
        // with a duplicate and one without.
        val both = repository.saveAchievementIfVersion(input("Talk", "", "Kotlin", "Java"))
        val one = repository.saveAchievementIfVersion(input("App", "", "Java"))
        val skills = repository.allSkills().associateBy { it.name }
        val kotlin = skills.getValue("Kotlin").id
        val java = skills.getValue("Java").id
        // A name that another skill's key already holds is refused and that skill returned.
        assertEquals(kotlin, repository.renameSkill(java, " KOTLIN ")?.id)
        // A free name renames the skill and returns null.
        assertNull(repository.renameSkill(java, "JVM"))
        // Merging a skill into itself throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.mergeSkills(java, java) } }
        // An appearance stored under the source skill's key, so the merge can be seen moving it.
        repository.saveNodeAppearance(NodeAppearanceEntity(AppearanceKeys.skill(java), "star", 0xFF00FF00))
        repository.mergeSkills(java, kotlin)
        // Talk ends with a single Kotlin, not two, and App, which held only the renamed Java
        // skill, now holds Kotlin.
        assertEquals(listOf("Kotlin"), stored(both).skillNames)
        assertEquals(listOf("Kotlin"), stored(one).skillNames)
        // The only appearance left is under the target skill's key.
        assertEquals(listOf(AppearanceKeys.skill(kotlin)), repository.nodeAppearances.first().map { it.nodeId })
        // Deleting a skill still in use detaches it from its achievements and leaves the
        // achievements stored.
        repository.deleteSkill(kotlin)
        assertTrue(repository.allSkills().isEmpty())
        assertEquals(emptyList<String>(), stored(both).skillNames)
    }

    @Test
    fun categoriesAreRenamedAndOnlyEmptyLeavesDeleted() = runBlocking {
        // Race and Swim share the Sport parent, so Running and Swimming are siblings.
        val id = repository.saveAchievementIfVersion(input("Race", "Sport / Running", ""))
        repository.saveAchievementIfVersion(input("Swim", "Sport / Swimming", ""))
        val categories = repository.allCategories().associateBy { it.name }
        val running = categories.getValue("Running").id
        // Only a sibling's name clashes.
        assertEquals(running, repository.renameCategory(categories.getValue("Swimming").id, "running")?.id)
        // Renaming Running to its parent's name succeeds and shows in the stored path.
        assertNull(repository.renameCategory(running, "Sport"))
        assertEquals("Sport / Sport", stored(id).categoryPathString)
        // Running still holds Race, and Sport has children, so both deletes throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.deleteEmptyCategory(running) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.deleteEmptyCategory(categories.getValue("Sport").id) } }
        // Once Race is deleted Running is an empty leaf and can go; Sport and Swimming remain,
        // listed by name.
        repository.delete(stored(id))
        repository.deleteEmptyCategory(running)
        assertEquals(listOf("Sport", "Swimming"), repository.allCategories().map { it.name })
    }
}

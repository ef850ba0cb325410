/*
 * Checks backup export and restore through the real screens, answering the system document picker
 * by hand through Robolectric's activity shadow. Each test starts from an empty database and no
 * photos folder under filesDir, with disk statistics registered so free space checks can pass. The
 * round-trip test seeds rows and small PNG photos, exports them to a temporary file, wipes
 * everything, restores from onboarding, and compares stored() snapshots taken before and after.
 * The other two tests restore from the backup screen: one with a file that is not a backup, one
 * with a version 1 archive built by hand.
 */
package net.brareren.everdone.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import net.brareren.everdone.MainActivity
import net.brareren.everdone.appContext
import net.brareren.everdone.clickWhenShown
import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.AppearanceKeys
import net.brareren.everdone.data.NodeAppearanceEntity
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.domain.AchievementInput
import net.brareren.everdone.launchApp
import net.brareren.everdone.onRepository
import net.brareren.everdone.resetDatabase
import net.brareren.everdone.waitForTag
import net.brareren.everdone.waitForText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BackupTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Holds the backup files and deletes them after each test.
     */
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun fresh() {
        resetDatabase()
        // Photos live outside the database, so resetting the database alone would leave files from
        // an earlier test.
        File(appContext.filesDir, "photos").deleteRecursively()
        // Robolectric's disks report no free space until given some; backups keep a 32 MiB reserve.
        for (dir in listOf(appContext.cacheDir, appContext.filesDir)) ShadowStatFs.registerStats(dir, 1 shl 20, 1 shl 19, 1 shl 19)
    }

    @Test
    fun anExportRestoredDuringOnboardingGivesBackTheSameDataAndPhotos() {
        onRepository {
            // photo() writes a real image under filesDir/photos and returns its file uri, so the
            // export has bytes to pack for the profile and for two covers.
            saveProfile(ProfileEntity(name = "Anna", description = "Climber", birthYear = 1990, profilePhotoUri = photo("me", 0xFF0000), photoZoom = 1.5f))
            saveAchievementIfVersion(AchievementInput(AchievementEntity(title = "Summit of Elbrus", dateYear = 2019, dateMonth = 8, coverUri = photo("elbrus", 0x00FF00), focalX = 0.2f, favorite = true), "Sport / Mountains", listOf("Endurance", "Navigation")))
            saveAchievementIfVersion(AchievementInput(AchievementEntity(title = "First marathon", description = "42 km", coverUri = photo("run", 0x0000FF)), "Sport / Running", listOf("Endurance")))
            // Has no cover, so stored() gives it an empty byte array.
            saveAchievementIfVersion(AchievementInput(AchievementEntity(title = "Learned Kotlin"), "Work", emptyList()))
            // Finds the Sport category made by the saves above, so an appearance row keyed to it
            // is part of the exported data.
            saveNodeAppearance(NodeAppearanceEntity(AppearanceKeys.category(dao.allCategories().first { it.name == "Sport" }.id), "hiking", 0xFF336699))
        }
        // Snapshot before export: rows in first, photo bytes in second, in the order profile, then
        // achievements by id.
        val before = stored()
        val backup = folder.newFile("everdone.evd")
        compose.launchApp().use { app ->
            openBackup()
            compose.onNodeWithTag("backup-export").performClick()
            // The export click has started the picker, and answering it with this file's uri gives
            // the app the file it writes the backup into.
            app.answerPicker(backup)
            compose.waitForText("Backup exported")
        }

        // With the database and photos wiped, the app starts at onboarding, and the restore has to
        // bring back every row and file.
        resetDatabase()
        File(appContext.filesDir, "photos").deleteRecursively()
        compose.launchApp().use { app ->
            compose.clickWhenShown("onboarding-restore")
            app.answerPicker(backup)
            // The restored profile opens.
            compose.waitForTag("profile-settings")
            compose.waitForText("Anna")
        }
        val after = stored()
        assertEquals(before.first, after.first)
        // zip stops at the shorter list. Both lists hold one entry for the profile plus one per
        // achievement, so their lengths could only differ if the achievement count changed, and
        // the row check above already fails on that.
        before.second.zip(after.second).forEach { (old, new) -> assertArrayEquals(old, new) }
    }

    @Test
    fun aFileThatIsNotABackupIsRefusedAndTheDataStays() {
        onRepository {
            saveProfile(ProfileEntity(name = "Anna"))
            saveAchievementIfVersion(AchievementInput(AchievementEntity(title = "First marathon"), "Sport", listOf("Endurance")))
        }
        val before = stored()
        // The file carries the backup's .evd name but only plain text, and the failure message is
        // the expected outcome.
        restoreFromBackupScreen(folder.newFile("notes.evd").apply { writeText("not a backup") }, "The backup could not be restored.")
        // Only rows are compared, because this data has no photos.
        assertEquals(before.first, stored().first)
    }

    @Test
    fun aBackupOfTheFirstFormatRestores() {
        onRepository { saveProfile(ProfileEntity(name = "Anna")) }
        // Version 1 kept the category as a path and the skills as one comma-separated text, and the year alone.
        val manifest = JSONObject()
            .put("format", "everdone").put("version", 1)
            .put("profile", JSONObject().put("name", "Boris").put("description", "Runner").put("birthYear", JSONObject.NULL).put("onboardingCompleted", true))
            .put("achievements", JSONArray().put(JSONObject().put("id", 7).put("title", "First marathon").put("description", "").put("year", 2015)
                .put("category", "Sport / Running").put("skills", "Endurance, Pacing").put("photo", JSONObject.NULL)
                .put("importance", 2).put("favorite", false).put("createdAt", 1L).put("updatedAt", 2L)))
        val file = folder.newFile("old.evd")
        // The archive holds only manifest.json, since the one achievement's photo is null.
        ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry("manifest.json")); it.write(manifest.toString().toByteArray()) }
        restoreFromBackupScreen(file, "Backup restored")
        // The manifest's id 7 is kept, so the restored achievement can be fetched by it.
        val restored = onRepository { achievement(7) }!!
        // Anna, saved before the restore, has been replaced by Boris from the backup.
        assertEquals("Boris", onRepository { dao.profileSnapshot() }!!.name)
        // The skills text "Endurance, Pacing" must come back as two skill names, which
        // joinToString joins back into the same text. The lone year 2015 lands in dateYear.
        assertEquals(listOf("First marathon", "2015", "Sport / Running", "Endurance, Pacing"), listOf(restored.title, restored.achievement.dateYear.toString(), restored.categoryPathString, restored.skillNames.joinToString()))
    }

    /**
     * Shared restore path: it opens the backup screen, starts the restore, answers the picker,
     * confirms, and keeps the app open until the outcome text appears.
     */
    private fun restoreFromBackupScreen(file: File, outcome: String) = compose.launchApp().use { app ->
        openBackup()
        compose.onNodeWithTag("backup-restore").performClick()
        app.answerPicker(file)
        compose.onNodeWithTag("backup-restore-confirm").performClick()
        compose.waitForText(outcome)
    }

    private fun openBackup() {
        compose.waitForTag("profile-settings")
        // Scrolls the profile home's scrollable node until the backup entry is in view, then
        // clicks it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("profile-backup"))
        compose.onNodeWithTag("profile-backup").performClick()
    }

    /** Answers the document picker the app started with the given file, as the picker app would. */
    private fun ActivityScenario<MainActivity>.answerPicker(file: File) {
        // Waits for idle so the click has launched the picker before the request is read.
        compose.waitForIdle()
        onActivity { activity ->
            val shadow = shadowOf(activity)
            // nextStartedActivityForResult takes the pending request off the shadow's queue, so
            // each call answers exactly one picker launch.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun photo(name: String, rgb: Int): String {
        val file = File(appContext.filesDir, "photos/$name.img").apply { parentFile!!.mkdirs() }
        // A 2x2 image with only its top-left pixel set to rgb, so each photo's bytes differ from
        // the others.
        ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, rgb) }, "png", file)
        return Uri.fromFile(file).toString()
    }

    /** Every stored row with photo paths left out (a restore stores photos anew), and the photos' bytes. */
    private fun stored() = onRepository {
        val profile = dao.profileSnapshot()!!
        val achievements = dao.allAchievements().sortedBy { it.id }
        // contentVersion is zeroed along with the uris, so it plays no part in the before and
        // after comparison.
        val rows = listOf(profile.copy(profilePhotoUri = null), achievements.map { it.copy(coverUri = null, contentVersion = 0) },
            dao.allCategories(), dao.allSkills(), dao.allSkillLinks(), dao.allAppearances())
        // Reads each photo's bytes from its uri's file path in profile-then-achievement order. A
        // null uri gives an empty array, so positions stay aligned for the zip in the round-trip
        // test.
        rows to (listOf(profile.profilePhotoUri) + achievements.map { it.coverUri }).map { uri -> uri?.let { File(Uri.parse(it).path!!).readBytes() } ?: ByteArray(0) }
    }
}

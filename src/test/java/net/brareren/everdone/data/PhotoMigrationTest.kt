/*
 * Checks that, when the app starts, an achievement whose cover points at a file outside the app's
 * storage has that file copied into filesDir/photos and its stored uri moved to the copy. The
 * database is reset before each test, and the row in the old form is written through onRepository
 * before launch. The test then polls the stored row until its cover path lies under the photos
 * directory, and compares the two files once the app has closed.
 */
package net.brareren.everdone.data

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import net.brareren.everdone.appContext
import net.brareren.everdone.launchApp
import net.brareren.everdone.onRepository
import net.brareren.everdone.resetDatabase
import net.brareren.everdone.waitForApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PhotoMigrationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun fresh() = resetDatabase()

    @Test
    fun aCoverStoredOutsideTheAppIsCopiedIntoItsPhotosWhenTheAppStarts() {
        // An older version stored the picked file's own uri.
        val old = File(appContext.cacheDir, "picked.png").apply { outputStream().use { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) } }
        val id = onRepository {
            saveProfile(ProfileEntity(name = "Anna"))
            dao.save(AchievementEntity(title = "Summit", coverUri = Uri.fromFile(old).toString()))
        }
        // Canonical, because the stored path is compared to it as a string prefix.
        val photos = File(appContext.filesDir, "photos").canonicalPath
        compose.launchApp().use {
            // Stays false while the row is missing, has no cover or its cover is not yet under
            // photos, so waitForApp keeps polling until the copy is recorded.
            compose.waitForApp { onRepository { dao.achievement(id) }?.coverUri?.let { Uri.parse(it).path }?.startsWith(photos) == true }
        }
        val copy = File(Uri.parse(onRepository { dao.achievement(id) }!!.coverUri).path!!)
        assertTrue(old.exists())
        // The original stays in place and the copy matches it byte for byte.
        assertArrayEquals(old.readBytes(), copy.readBytes())
    }
}

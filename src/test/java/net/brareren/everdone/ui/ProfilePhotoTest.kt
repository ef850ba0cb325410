/*
 * Covers choosing, positioning, storing and removing the profile photo, with the gallery and
 * camera answered through Robolectric's activity shadow. pick opens the chooser and returns the
 * intent the app launched without taking it off the queue. answer then takes that same request and
 * returns a result, and waitForLoadedPhoto waits until the positioning screen can accept Done. The
 * tests check that the photo is stored as a copy under filesDir/photos, that the zoom and focal
 * point chosen on screen are saved, that the camera capture is deleted, and that an unreadable
 * source leaves nothing stored.
 */
package net.brareren.everdone.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.awt.image.BufferedImage
import java.io.File
import java.io.OutputStream
import javax.imageio.ImageIO
import net.brareren.everdone.MainActivity
import net.brareren.everdone.appContext
import net.brareren.everdone.clickWhenShown
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.launchApp
import net.brareren.everdone.onRepository
import net.brareren.everdone.resetDatabase
import net.brareren.everdone.ui.screens.PhotoFocalX
import net.brareren.everdone.ui.screens.PhotoFocalY
import net.brareren.everdone.ui.screens.PhotoZoom
import net.brareren.everdone.waitForApp
import net.brareren.everdone.waitForTag
import net.brareren.everdone.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ProfilePhotoTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun fresh() {
        resetDatabase()
        onRepository { saveProfile(ProfileEntity(name = "Anna")) }
    }

    /**
     * Writes a 40x30 PNG and closes the stream, as use does on return.
     */
    private fun writeImage(output: OutputStream) = output.use { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }

    /** Opens the photo chooser on the profile home and picks [source]; returns what the app asked the other program for. */
    private fun ActivityScenario<MainActivity>.pick(source: String): Intent {
        compose.clickWhenShown("profile-photo")
        compose.waitForTag(source)
        compose.onNodeWithTag(source).performClick()
        compose.waitForIdle()
        var asked: Intent? = null
        // peek leaves the request queued so answer() can take it later. The var is needed because
        // onActivity's lambda returns nothing.
        onActivity { asked = shadowOf(it).peekNextStartedActivityForResult().intent }
        return asked!!
    }

    private fun ActivityScenario<MainActivity>.answer(resultCode: Int, data: Intent?) = onActivity {
        shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, resultCode, data)
    }

    /** Positioning starts once the photo is loaded, which turns Done on. */
    private fun waitForLoadedPhoto() =
        compose.waitForApp { compose.onAllNodes(hasTestTag("photo-position-done") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    private fun storedPhoto() = onRepository { dao.profileSnapshot() }

    @Test
    fun aGalleryPhotoIsCopiedPositionedShownAndRemoved() {
        // The file the gallery answer points at, written before launch.
        val picked = File(appContext.cacheDir, "picked.png").apply { writeImage(outputStream()) }
        compose.launchApp().use { app ->
            app.pick("photo-source-gallery")
            app.answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            waitForLoadedPhoto()
            val surface = compose.onNodeWithTag("photo-position-surface")
            for (label in listOf("Zoom in", "Move right")) {
                // Runs the surface's accessibility custom actions by label on the UI thread: one
                // zoom step and one move. This is why the zoom ends above 1, as checked below.
                compose.runOnUiThread { surface.fetchSemanticsNode().config[SemanticsActions.CustomActions].first { it.label == label }.action() }
            }
            // The semantics read before Done holds the zoom and focal values the surface exposes,
            // to compare with what gets stored.
            val chosen = surface.fetchSemanticsNode().config
            compose.onNodeWithTag("photo-position-done").performClick()
            compose.waitForApp { storedPhoto()?.profilePhotoUri != null }

            val profile = storedPhoto()!!
            val copy = File(Uri.parse(profile.profilePhotoUri).path!!)
            // Canonical files resolve links, so the copy's folder is compared as a real path.
            assertEquals(File(appContext.filesDir, "photos").canonicalFile, copy.canonicalFile.parentFile)
            // The picked file still exists, so the app copied it rather than moving it.
            assertTrue(copy.isFile && picked.isFile)
            assertEquals(chosen[PhotoZoom], profile.photoZoom)
            assertTrue(profile.photoZoom > 1f)
            assertEquals(chosen[PhotoFocalX], profile.photoFocalX)
            assertEquals(chosen[PhotoFocalY], profile.photoFocalY)
            // Waits until a node under the profile-photo element exposes the stored zoom, which
            // shows the home is drawing the positioned photo.
            compose.waitForApp {
                compose.onAllNodes(hasAnyAncestor(hasTestTag("profile-photo")) and SemanticsMatcher.expectValue(PhotoZoom, profile.photoZoom), useUnmergedTree = true)
                    .fetchSemanticsNodes().isNotEmpty()
            }

            compose.onNodeWithTag("profile-photo").performClick()
            compose.clickWhenShown("photo-source-remove")
            // Both conditions are polled together: the uri must be cleared and the copied file
            // deleted.
            compose.waitForApp { storedPhoto()?.profilePhotoUri == null && !copy.exists() }
        }
    }

    @Test
    fun aCameraPhotoGoesThroughTheFileProviderAndItsCaptureIsDeleted() {
        compose.launchApp().use { app ->
            val output = app.pick("photo-source-camera").getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            assertEquals("net.brareren.everdone.fileprovider", output.authority)
            // The camera writes into the file behind the uri it was handed.
            writeImage(File(appContext.cacheDir, "camera-captures").listFiles()!!.single().outputStream())
            // The camera returns no data intent, so the app has to read the file behind the uri it
            // supplied.
            app.answer(Activity.RESULT_OK, null)
            waitForLoadedPhoto()
            compose.onNodeWithTag("photo-position-done").performClick()
            compose.waitForApp { storedPhoto()?.profilePhotoUri != null }
        }
        assertTrue(File(Uri.parse(storedPhoto()!!.profilePhotoUri).path!!).isFile)
        // The capture file written above is gone once the photo is stored.
        assertEquals(0, File(appContext.cacheDir, "camera-captures").listFiles()!!.size)
    }

    @Test
    fun aPhotoThatCannotBeReadShowsTheCopyFailureAndNothingIsKept() {
        // Never created, so copying from its uri fails.
        val picked = File(appContext.cacheDir, "gone.png")
        compose.launchApp().use { app ->
            app.pick("photo-source-gallery")
            app.answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            compose.waitForText("The photo could not be copied.")
        }
        assertNull(storedPhoto()!!.profilePhotoUri)
        // orEmpty covers the photos folder never having been made.
        assertFalse(File(appContext.filesDir, "photos").listFiles().orEmpty().isNotEmpty())
    }
}

package net.brareren.everdone

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): Robolectric, the app's host here, launches MainActivity, waits
 * until it settles, saves the window as target/start.png and prints the route it shows. Not part
 * of the default test run: `mvn -B -ntp test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    // Each start route shows one tagged element of its own.
    private val routes = linkedMapOf("onboarding-name" to "onboarding", "profile-settings" to "profile")

    @Test
    fun start() {
        compose.launchApp().use { scenario ->
            compose.waitUntil(10_000) { shown() != null }
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Everdone started: route \"${shown()}\", window saved as target/start.png")
        }
    }

    private fun shown() = routes.entries.firstOrNull { (tag, _) ->
        compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }?.value
}

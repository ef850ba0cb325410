package net.brareren.everdone

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.brareren.everdone.data.EverdoneDatabase
import net.brareren.everdone.data.PhotoStorage
import net.brareren.everdone.domain.EverdoneRepository
import org.robolectric.Shadows.shadowOf

/** The app's context in a test. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Statics outlive a Robolectric test: EverdoneDatabase's instance, and the ViewModel factory that
 * keeps the first test's Application. Forget both and delete the file, so the app opens an empty
 * database of this test.
 */
fun resetDatabase() {
    for ((owner, name) in listOf(EverdoneDatabase::class.java to "instance", AndroidViewModelFactory::class.java to "_instance")) {
        val field = owner.getDeclaredField(name).apply { isAccessible = true }
        (field.get(null) as? EverdoneDatabase)?.close()
        field.set(null, null)
    }
    appContext.deleteDatabase("everdone.db")
}

/**
 * Starts MainActivity as a user does and lets the splash's pause pass on the test's clock, which
 * drives the app's effects.
 */
fun ComposeTestRule.launchApp(intent: Intent = Intent(appContext, MainActivity::class.java)): ActivityScenario<MainActivity> =
    ActivityScenario.launch<MainActivity>(intent).also {
        waitForTag("splash")
        mainClock.advanceTimeBy(1_000)
    }

/** The repository over the app's own database, for arranging data and reading it back. */
fun repository() = EverdoneRepository(EverdoneDatabase.get(appContext), PhotoStorage(appContext))

fun <T> onRepository(block: suspend EverdoneRepository.() -> T): T = runBlocking { repository().block() }

fun ComposeTestRule.waitForTag(tag: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * Waits for [condition] while the main looper runs what the app posted to it, such as a view
 * model's coroutine resuming after a database call; waitUntil alone does not always run those.
 */
fun ComposeTestRule.waitForApp(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/** Waits for the node with [tag] to show, then clicks it. */
fun ComposeTestRule.clickWhenShown(tag: String) {
    waitForTag(tag)
    onNodeWithTag(tag).performClick()
}

/*
 * Checks memory notifications end to end under Robolectric: the settings screen schedules alarms
 * on AlarmManager, a fired alarm posts a notification about a stored achievement and schedules the
 * next alarm, and tapping the notification opens that achievement once. Alarms and posted
 * notifications are read through Robolectric shadows of the system services, and broadcasts and
 * other work sent to the main looper run when the looper is idled. Each test starts from a reset
 * database, and tests that post or open a memory first store a profile and one achievement.
 */
package net.brareren.everdone.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import net.brareren.everdone.MainActivity
import net.brareren.everdone.appContext
import net.brareren.everdone.clickWhenShown
import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.ProfileEntity
import net.brareren.everdone.domain.AchievementInput
import net.brareren.everdone.launchApp
import net.brareren.everdone.onRepository
import net.brareren.everdone.resetDatabase
import net.brareren.everdone.waitForApp
import net.brareren.everdone.waitForTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
class MemoryNotificationsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Getters rather than stored values, so each read goes to the shadow of the current system
     * service.
     */
    private val alarms get() = shadowOf(appContext.getSystemService(AlarmManager::class.java))
    private val posted get() = shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Turns the trigger time of the earliest scheduled alarm into a local date-time; it throws if
     * nothing is scheduled.
     */
    private fun nextAlarm() = ZonedDateTime.ofInstant(Instant.ofEpochMilli(alarms.peekNextScheduledAlarm()!!.triggerAtTime), ZoneId.systemDefault())

    /**
     * Stores the profile and the one achievement that the tests below post, open or search for.
     */
    private fun storeMemory() = onRepository {
        saveProfile(ProfileEntity(name = "Anna"))
        saveAchievementIfVersion(AchievementInput(AchievementEntity(title = "Summit of Elbrus"), "", emptyList()))
    }

    /** Fires the pending alarm the way AlarmManager does and lets its receiver run. */
    private fun fireAlarm() {
        // Firing removes the alarm from the schedule, so the empty check shows no other alarm was
        // pending; idling the main looper then delivers the broadcast to the receiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Before
    fun fresh() = resetDatabase()

    @Test
    fun enablingWeeklyAt19SchedulesNextSundayAndDailyTheNext19() {
        onRepository { saveProfile(ProfileEntity(name = "Anna")) }
        compose.launchApp().use {
            // Settings, then notifications, then the switch that enables them; the alarm is read
            // right after.
            compose.clickWhenShown("profile-settings")
            compose.clickWhenShown("settings-notifications")
            compose.clickWhenShown("notifications-enabled")
            // Read after enabling. If now is Sunday 18:00 the weekly alarm is today at 19:00; at
            // Sunday 20:00 it is next Sunday, still within seven days and one minute.
            val now = ZonedDateTime.now()
            val weekly = nextAlarm()
            assertEquals(listOf(DayOfWeek.SUNDAY, 19, 0), listOf(weekly.dayOfWeek, weekly.hour, weekly.minute))
            assertTrue(weekly.isAfter(now) && weekly.isBefore(now.plusDays(7).plusMinutes(1)))
            // After switching to daily, the earliest alarm must be 19:00 today or tomorrow, within
            // one day and one minute.
            compose.onNodeWithTag("notifications-daily").performClick()
            val daily = nextAlarm()
            assertEquals(listOf(19, 0), listOf(daily.hour, daily.minute))
            assertTrue(daily.isAfter(now) && daily.isBefore(now.plusDays(1).plusMinutes(1)))
        }
    }

    @Test
    fun theAlarmPostsAMemoryThatOpensItsAchievementAndSchedulesTheNext() {
        storeMemory()
        val id = onRepository { dao.allAchievements() }.single().id
        // Setting enabled schedules the alarm that fireAlarm needs; without one, fireAlarm fails
        // on the null alarm.
        MemoryNotifications(appContext).enabled = true
        fireAlarm()
        // Polls until a notification is posted rather than checking at once.
        compose.waitForApp { posted.isNotEmpty() }
        val note = posted.single()
        assertEquals(MemoryNotifications.CHANNEL, note.channelId)
        // The title is fixed text, and the body is the achievement's title, read from the standard
        // notification extras.
        assertEquals("Do you remember?", note.extras.getString("android.title"))
        assertEquals("Summit of Elbrus", note.extras.getCharSequence("android.text").toString())
        // Once it has posted, the receiver schedules the next alarm.
        assertNotNull(alarms.peekNextScheduledAlarm())

        // savedIntent is the Intent inside the content PendingIntent; it carries the achievement
        // id under EXTRA_ID.
        val tap = shadowOf(note.contentIntent).savedIntent
        assertEquals(id, tap.getLongExtra(MemoryNotifications.EXTRA_ID, -1))
        compose.launchApp(tap).use { app ->
            compose.waitForApp { compose.onAllNodesWithTag("details-title").fetchSemanticsNodes().isNotEmpty() }
            // Once the details are shown, the activity's intent no longer has EXTRA_ID, so the id
            // is handled only once.
            app.onActivity { assertFalse(it.intent.hasExtra(MemoryNotifications.EXTRA_ID)) }
        }
    }

    @Test
    fun disabledNothingIsPosted() {
        storeMemory()
        // An explicit broadcast straight to MemoryReceiver, with notifications never enabled.
        appContext.sendBroadcast(Intent(appContext, MemoryReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        // Gives any work the receiver started time to post before checking that nothing was.
        Thread.sleep(500)
        assertTrue(posted.isEmpty())
    }

    @Test
    fun anUnknownIdOpensNothing() {
        storeMemory()
        // 999 matches no stored achievement.
        val intent = Intent(appContext, MainActivity::class.java).putExtra(MemoryNotifications.EXTRA_ID, 999L)
        compose.launchApp(intent).use { app ->
            compose.waitForTag("profile-settings")
            // Polls until the activity has removed EXTRA_ID from its intent, which shows the id
            // was handled even though it matched nothing.
            compose.waitForApp { var consumed = false; app.onActivity { consumed = !it.intent.hasExtra(MemoryNotifications.EXTRA_ID) }; consumed }
            // The app is still on the screen with the profile navigation item, after the unknown
            // id has been handled.
            compose.onNodeWithTag("nav-profile").assertExists()
        }
    }
}

/*
 * Keeps memory-reminder settings in private shared preferences and keeps one pending alarm in step
 * with them, since every setter calls schedule. When the alarm fires, MemoryReceiver calls
 * deliver, which picks a random achievement from the DAO and posts it as notification 42. Tapping
 * the notification opens MainActivity with that achievement's id. nextMemoryTime computes when the
 * alarm should fire.
 */
package net.brareren.everdone.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import net.brareren.everdone.MainActivity
import net.brareren.everdone.R
import net.brareren.everdone.data.EverdoneDao
import net.brareren.everdone.data.EverdoneDatabase
import java.time.DayOfWeek
import java.time.ZonedDateTime

class MemoryNotifications(private val context: Context) {
    private val prefs = context.getSharedPreferences("memory_notifications", Context.MODE_PRIVATE)
    /**
     * Writing enabled or weekly, like calling setTime, saves the value and then reschedules at
     * once, so the pending alarm follows the latest settings.
     */
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false); set(v) { prefs.edit().putBoolean("enabled", v).apply(); schedule() }
    var weekly: Boolean
        get() = prefs.getBoolean("weekly", true); set(v) { prefs.edit().putBoolean("weekly", v).apply(); schedule() }
    val hour get() = prefs.getInt("hour", 19)
    val minute get() = prefs.getInt("minute", 0)
    fun setTime(h: Int, m: Int) { prefs.edit().putInt("hour", h).putInt("minute", m).apply(); schedule() }

    fun createChannel() {
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.notifications_title), NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    fun allowed(): Boolean {
        // The channel is created first so that the lookup below can find it.
        createChannel()
        val manager = NotificationManagerCompat.from(context)
        return manager.areNotificationsEnabled() && context.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(CHANNEL).importance != NotificationManager.IMPORTANCE_NONE
    }

    fun schedule() {
        val alarm = context.getSystemService(AlarmManager::class.java)!!
        // The request code 0 and the intent are the same on every call, so cancel matches the
        // earlier alarm and at most one stays pending.
        val intent = PendingIntent.getBroadcast(context, 0, Intent(context, MemoryReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        alarm.cancel(intent)
        // Turning reminders off also removes any memory notification already on screen.
        if (!enabled) { NotificationManagerCompat.from(context).cancel(42); return }
        // This alarm fires only once; MemoryReceiver calls schedule on each firing to set the next
        // one.
        alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextMemoryTime(ZonedDateTime.now(), hour, minute, weekly).toInstant().toEpochMilli(), intent)
    }

    suspend fun deliver(dao: EverdoneDao = EverdoneDatabase.get(context).dao()) {
        if (!enabled || !allowed()) return
        // Avoid repeating the last shown achievement unless it is the only one
        val entries = dao.allAchievements(); val last = prefs.getLong("last_id", -1L)
        // For example, ids [3, 7] with last_id 7 give 3, and [7] alone falls back to 7. With no
        // entries the method returns without notifying.
        val item = entries.filter { it.id != last }.ifEmpty { entries }.randomOrNull() ?: return
        val launch = Intent(context, MainActivity::class.java).putExtra(EXTRA_ID, item.id)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(context, 42, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val note = NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification_memory)
            .setContentTitle(context.getString(R.string.remember_title)).setContentText(item.title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(item.title)).setContentIntent(pending)
            .setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build()
        // Checked again because the setting can change while the database query is suspended.
        if (!enabled) return
        // last_id is saved only after notify succeeds. A SecurityException drops this reminder
        // without any notice.
        try { NotificationManagerCompat.from(context).notify(42, note); prefs.edit().putLong("last_id", item.id).apply() }
        catch (_: SecurityException) {}
    }

    companion object { const val CHANNEL = "memories"; const val EXTRA_ID = "memory_achievement_id" }
}

// Next occurrence of hour:minute after now; weekly reminders are moved forward to Sunday
fun nextMemoryTime(now: ZonedDateTime, hour: Int, minute: Int, weekly: Boolean): ZonedDateTime {
    var next = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
    // A time equal to now counts as past. For example, Wednesday 20:00 with hour 19 and weekly
    // moves to Thursday 19:00, and the loop then goes on to Sunday 19:00.
    if (!next.isAfter(now)) next = next.plusDays(1)
    while (weekly && next.dayOfWeek != DayOfWeek.SUNDAY) next = next.plusDays(1)
    return next
}

/*
 * Handles the reminder alarm by first setting the next alarm. Only broadcasts without an action
 * then deliver a notification, which runs on an IO coroutine.
 */
package net.brareren.everdone.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class MemoryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val notifications = MemoryNotifications(context)
        notifications.schedule()
        // Broadcasts with an action only reschedule the alarm
        if (intent.action != null) return
        // goAsync keeps the broadcast alive until finish. The finally block calls finish after
        // success, an error or the 8-second timeout.
        val result = goAsync(); CoroutineScope(Dispatchers.IO).launch {
            try { withTimeout(8_000) { notifications.deliver() } } catch (_: Exception) {} finally { result.finish() }
        }
    }
}

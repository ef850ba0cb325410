/*
 * Hosts the Compose UI and hands a memory-notification id from the launching intent to it. The id
 * is read in onCreate or onNewIntent and kept in Compose state, so EverdoneApp recomposes when it
 * changes. Once the app reports the id consumed, both the state and the intent extra are cleared.
 * Each onCreate also calls schedule on MemoryNotifications.
 */
package net.brareren.everdone

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.brareren.everdone.notifications.MemoryNotifications
import net.brareren.everdone.ui.EverdoneApp
import net.brareren.everdone.ui.theme.EverdoneTheme

class MainActivity : ComponentActivity() {
    private var notificationId by mutableStateOf<Long?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as -1, and takeIf turns it or zero into null, so only positive ids
        // reach the UI.
        notificationId = intent.getLongExtra(MemoryNotifications.EXTRA_ID, -1L).takeIf { it > 0L }
        MemoryNotifications(this).schedule()
        enableEdgeToEdge()
        setContent { EverdoneTheme {
            EverdoneApp(
                notificationId = notificationId,
                onNotificationConsumed = {
                    notificationId = null
                    intent.removeExtra(MemoryNotifications.EXTRA_ID)
                },
            )
        } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so onNotificationConsumed removes the extra from the newest
        // one.
        setIntent(intent)
        notificationId = intent.getLongExtra(MemoryNotifications.EXTRA_ID, -1L).takeIf { it > 0L }
    }
}

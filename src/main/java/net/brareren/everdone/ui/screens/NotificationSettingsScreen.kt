package net.brareren.everdone.ui.screens

import android.content.Intent
import android.provider.Settings
import android.text.format.DateFormat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.util.Locale
import net.brareren.everdone.R
import net.brareren.everdone.notifications.MemoryNotifications

/**
 * Memory reminders: on or off, daily or weekly, and the time. Each change is stored by
 * [MemoryNotifications], which reschedules the alarm.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val notifications = remember(context) { MemoryNotifications(context) }
    var enabled by remember { mutableStateOf(notifications.enabled) }
    var weekly by remember { mutableStateOf(notifications.weekly) }
    var hour by remember { mutableStateOf(notifications.hour) }
    var minute by remember { mutableStateOf(notifications.minute) }
    var allowed by remember { mutableStateOf(true) }
    var pickingTime by rememberSaveable { mutableStateOf(false) }
    // Posting may be allowed or blocked in the system settings while the app is away, so it is
    // read again each time the screen resumes.
    LifecycleResumeEffect(notifications) {
        allowed = notifications.allowed()
        onPauseOrDispose {}
    }

    if (pickingTime) {
        val picker = rememberTimePickerState(hour, minute, DateFormat.is24HourFormat(context))
        AlertDialog(
            onDismissRequest = { pickingTime = false },
            confirmButton = {
                TextButton({
                    notifications.setTime(picker.hour, picker.minute)
                    hour = picker.hour
                    minute = picker.minute
                    pickingTime = false
                }, Modifier.testTag("notifications-time-save")) { Text(stringResource(R.string.save)) }
            },
            dismissButton = { TextButton({ pickingTime = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.notifications_time)) },
            text = { TimePicker(picker) },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.notifications_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (!allowed) {
                Column(Modifier.padding(horizontal = 16.dp).testTag("notifications-blocked")) {
                    Text(stringResource(R.string.notifications_blocked), color = MaterialTheme.colorScheme.error)
                    TextButton({
                        context.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                        )
                    }) { Text(stringResource(R.string.notifications_system_settings)) }
                }
            }
            ListItem(
                headlineContent = { Text(stringResource(R.string.notifications_memories)) },
                trailingContent = {
                    Switch(
                        checked = enabled,
                        onCheckedChange = {
                            notifications.enabled = it
                            enabled = it
                        },
                        modifier = Modifier.testTag("notifications-enabled"),
                    )
                },
            )
            Text(
                stringResource(R.string.notifications_frequency),
                Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.titleSmall,
            )
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = !weekly,
                    onClick = { notifications.weekly = false; weekly = false },
                    label = { Text(stringResource(R.string.notifications_daily)) },
                    modifier = Modifier.testTag("notifications-daily"),
                )
                FilterChip(
                    selected = weekly,
                    onClick = { notifications.weekly = true; weekly = true },
                    label = { Text(stringResource(R.string.notifications_weekly)) },
                    modifier = Modifier.testTag("notifications-weekly"),
                )
            }
            ListItem(
                headlineContent = { Text(stringResource(R.string.notifications_time)) },
                supportingContent = { Text(stringResource(R.string.notifications_timing_hint)) },
                trailingContent = { Text(String.format(Locale.ROOT, "%02d:%02d", hour, minute), style = MaterialTheme.typography.titleMedium) },
                modifier = Modifier.fillMaxWidth().clickable { pickingTime = true }.testTag("notifications-time"),
            )
        }
    }
}

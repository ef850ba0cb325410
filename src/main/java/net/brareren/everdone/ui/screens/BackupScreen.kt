/*
 * Two Compose screens drive backup export and restore through the view model's backup status flow.
 * Both collect vm.backupStatus and react to its busy, restored and message fields. Files are
 * chosen through Storage Access Framework launchers, whose results go to vm.restoreBackup or
 * vm.exportBackup. WelcomeScreen restores as soon as a file is picked, while BackupScreen holds
 * the picked uri until the user confirms. In both screens a restored status leads to onRestored,
 * and a busy status blocks back navigation.
 */
package net.brareren.everdone.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.R
import java.time.LocalDate

/**
 * Onboarding entry: the regular setup plus a restore from a backup file,
 * picked through the Storage Access Framework.
 */
@Composable
fun WelcomeScreen(
    vm: EverdoneViewModel,
    onRestored: () -> Unit,
    onContinue: (String, String) -> Unit,
) {
    // Each emission recomposes the screen, so the effect and dialogs below always see the latest
    // busy, restored and message values.
    val status by vm.backupStatus.collectAsState()

    // A null uri means the picker was cancelled and nothing happens. Otherwise the restore starts
    // at once, with no confirmation step as in BackupScreen.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) vm.restoreBackup(uri) }

    // Once a restore has finished, clear the status and hand off to onRestored.
    LaunchedEffect(status.restored) {
        // The effect also runs on first composition and whenever restored turns false, so this
        // check skips those runs. The status is cleared before handing off to onRestored.
        if (status.restored) {
            vm.clearBackupStatus()
            onRestored()
        }
    }

    // While not busy the handler is disabled, so back falls through to the enclosing handlers.
    BackHandler(enabled = status.busy) {} // swallow back while a restore is running

    OnboardingScreen(
        onImport = {
            vm.clearBackupStatus()
            importLauncher.launch(arrayOf("*/*"))
        },
        onCreate = onContinue,
    )

    // Busy wins over the other cases. Its dialog has no buttons and ignores dismiss requests, so
    // it blocks the screen until the operation ends.
    when {
        status.busy -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            text = { Text(stringResource(R.string.backup_working)) },
        )
        // A restored status is handed off by the effect above, so this dialog shows only other
        // messages. message is read again inside the lambda, where no smart cast applies, so the
        // !! relies on this branch's null check.
        !status.restored && status.message != null -> AlertDialog(
            onDismissRequest = vm::clearBackupStatus,
            confirmButton = {
                TextButton(onClick = vm::clearBackupStatus) { Text(stringResource(R.string.close)) }
            },
            text = { Text(stringResource(status.message!!)) },
        )
    }
}

/**
 * Backup screen: export to a user-chosen file and restore from one through the
 * Storage Access Framework. Restoring asks for confirmation first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackupScreen(
    vm: EverdoneViewModel,
    onBack: () -> Unit,
    onRestored: () -> Unit,
) {
    val status by vm.backupStatus.collectAsState()
    // The uri is kept as a String so rememberSaveable can hold it across configuration changes.
    // This keeps the confirmation dialog open, and the uri is parsed back only on confirm.
    var pendingRestore by rememberSaveable { mutableStateOf<String?>(null) } // uri string -> confirm dialog

    // The argument passed to launch below is only the suggested file name; the user picks the
    // final location.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri -> if (uri != null) vm.exportBackup(uri) }

    // A cancelled pick yields null, which leaves the confirm dialog closed.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> pendingRestore = uri?.toString() } // confirm before restoring

    // Once a restore has completed, both the system back and the toolbar back go to onRestored
    // instead of onBack.
    fun onDone() = if (status.restored) onRestored() else onBack()

    // Back is always intercepted; it is ignored while an operation is running.
    BackHandler { if (!status.busy) onDone() }

    // Confirming clears the pending uri before starting the restore, so the dialog closes at once.
    // Cancel and dismiss drop the uri without restoring.
    pendingRestore?.let { uri ->
        AlertDialog(
            onDismissRequest = { pendingRestore = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingRestore = null
                    vm.restoreBackup(Uri.parse(uri))
                }, modifier = Modifier.testTag("backup-restore-confirm")) { Text(stringResource(R.string.backup_restore)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingRestore = null }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.backup_restore_title)) },
            text = { Text(stringResource(R.string.backup_restore_warning)) },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.backup_title)) },
                navigationIcon = {
                    IconButton(onClick = ::onDone, enabled = !status.busy) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.back),
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.backup_description))

            // LocalDate.toString gives ISO yyyy-MM-dd, so the suggested name is
            // everdone-yyyy-MM-dd.evd. Export is offered only when nothing is running and the
            // state has a profile.
            Button(
                onClick = {
                    val stamp = LocalDate.now().toString()
                    exportLauncher.launch("everdone-$stamp.evd")
                },
                enabled = !status.busy && vm.state.value.profile != null,
                modifier = Modifier.fillMaxWidth().testTag("backup-export"),
            ) { Text(stringResource(R.string.backup_export)) }

            OutlinedButton(
                onClick = { importLauncher.launch(arrayOf("*/*")) },
                enabled = !status.busy,
                modifier = Modifier.fillMaxWidth().testTag("backup-restore"),
            ) { Text(stringResource(R.string.backup_restore)) }

            // While an operation runs, the progress bar and text appear. The buttons above are
            // disabled in the same state.
            if (status.busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(stringResource(R.string.backup_working))
            }
            // Unlike WelcomeScreen, messages appear inline rather than in a dialog. This includes
            // a message after a completed restore.
            status.message?.let { Text(stringResource(it)) }
        }
    }
}

/*
 * Runs a backup export or restore and publishes the outcome as a BackupStatus. A successful
 * restore also clears the search text and the favorites filter.
 */
package net.brareren.everdone

import java.util.concurrent.CancellationException

internal suspend fun EverdoneViewModel.runBackupOperation(
    operation: suspend () -> Unit,
    restore: Boolean,
    previouslyRestored: Boolean,
) {
    try {
        operation()
        if (restore) {
            search.value = ""
            favoritesOnly.value = false
        }
        _backupStatus.value = EverdoneViewModel.BackupStatus(
            message = if (restore) R.string.backup_restored else R.string.backup_exported,
            restored = restore || previouslyRestored,
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of reporting a failed backup.
        throw error
    } catch (error: Exception) {
        // A failure keeps the earlier restored flag.
        _backupStatus.value = EverdoneViewModel.BackupStatus(
            message = if (restore) R.string.backup_restore_failed else R.string.backup_export_failed,
            restored = previouslyRestored,
        )
    }
}

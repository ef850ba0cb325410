package net.brareren.everdone.data

internal class EvdBackupRestorePhotoCleanup(
    private val previousPhotos: List<String>,
    private val backup: EvdBackup,
) {
    suspend operator fun invoke() {
        // A failed deletion of one photo does not stop the others.
        previousPhotos.forEach { photo ->
            runCatching {
                // Runs after the restore, so only photos the restored data no longer uses get
                // deleted.
                PhotoStorage(backup.context).deleteIfUnused(photo, backup.dao)
            }
        }
    }
}

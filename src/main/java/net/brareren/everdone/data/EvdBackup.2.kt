package net.brareren.everdone.data

import java.io.InputStream
import java.io.OutputStream
import kotlin.ranges.coerceAtLeast

private const val MANIFEST_VERSION = 6

private const val STORAGE_RESERVE_BYTES = 32L * 1024 * 1024

internal fun checkBackupSpace(required: Long, available: Long) {
    // The last 32 MiB stay reserved. With 40 MiB available only 8 MiB count, and below 32 MiB any
    // positive requirement fails.
    if (required > (available - STORAGE_RESERVE_BYTES).coerceAtLeast(0L)) {
        throw IllegalStateException("Not enough free space for backup")
    }
}

/**
 * Copies an entry, failing if it exceeds [limit] bytes or if free space
 * reported by [freeBytes] runs low; the space is rechecked every 1 MiB.
 */
internal fun copyBackupStream(
    input: InputStream,
    output: OutputStream,
    limit: Long = Long.MAX_VALUE,
    freeBytes: (() -> Long)? = null,
): Long {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var copied = 0L
    var nextSpaceCheck = 0L
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        val bytes = read.toLong()
        // Compared as limit - copied so the default Long.MAX_VALUE limit cannot overflow.
        if (bytes > limit - copied) throw IllegalArgumentException("Invalid backup entry size")
        // Space is checked before writing, once per MiB copied, and needs 1 MiB above the reserve.
        if (freeBytes != null && copied >= nextSpaceCheck) {
            checkBackupSpace(1L shl 20, freeBytes())
            nextSpaceCheck = copied + (1L shl 20)
        }
        output.write(buffer, 0, read)
        copied += bytes
    }
    return copied
}

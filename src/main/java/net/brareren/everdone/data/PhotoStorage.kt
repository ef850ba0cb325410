/*
 * Keeps the app's photo files: camera captures in a cache folder, and imported photos copied into
 * filesDir with their EXIF orientation baked in. copy streams a content Uri into a random-named
 * file, then normalizeImported rewrites it through orientationTransform; the returned file Uri
 * string is what the DAO stores. deleteIfUnused and migrateExisting work against EverdoneDao
 * reference counts and replacePhoto. Capture files come from createCameraCapture and are removed
 * by deleteCameraCapture or by cleanupAbandonedCameraCaptures, which spares the one active path.
 */
package net.brareren.everdone.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhotoStorage(private val context: Context) {
    /**
     * The Uri is what a camera app writes to, and the path is what the deletion helpers take
     * later.
     */
    data class CameraCapture(val uri: Uri, val path: String)

    private fun cameraDirectory() = File(context.cacheDir, "camera-captures")

    @Throws(IOException::class)
    fun createCameraCapture(): CameraCapture {
        /**
         * check throws IllegalStateException when the folder neither exists nor can be created.
         */
        val directory = cameraDirectory().apply { check(exists() || mkdirs()) }
        val file = File.createTempFile("capture-", ".jpg", directory)
        return try {
            CameraCapture(
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file),
                file.absolutePath
            )
        } catch (expected: Exception) {
            file.delete()
            throw expected
        }
    }

    fun deleteCameraCapture(path: String?) {
        if (path == null) return
        val directory = cameraDirectory().canonicalFile
        // Both sides are canonical, so a path that leads outside the capture folder, or into a
        // subfolder of it, deletes nothing.
        File(path).canonicalFile.takeIf { it.parentFile == directory }?.delete()
    }

    fun cleanupAbandonedCameraCaptures(activePath: String?) {
        val active = activePath?.let { File(it).canonicalPath }
        // listFiles gives null when the folder is missing, so nothing happens then.
        cameraDirectory().listFiles()?.forEach { if (it.isFile && it.canonicalPath != active) it.delete() }
    }

    // Removes a managed photo file once neither an achievement nor the profile references it.
    suspend fun deleteIfUnused(value: String?, dao: EverdoneDao) = withContext(Dispatchers.IO) {
        // Only file Uris are handled; content Uris and null return at once.
        val uri = value?.let(Uri::parse)?.takeIf { it.scheme == "file" } ?: return@withContext
        val file = uri.path?.let(::File)?.canonicalFile ?: return@withContext
        val managed = File(context.filesDir, "photos").canonicalFile
        val restored = File(context.filesDir, "restored-photos").canonicalFile
        // The separator is appended so a sibling such as "photos-old" does not pass the prefix
        // test.
        if (!file.path.startsWith(managed.path + File.separator) &&
            !file.path.startsWith(restored.path + File.separator)) return@withContext

        // Counts are queried with the original string, not the canonical path, so a stored value
        // must match it exactly.
        if (dao.photoReferenceCount(value) == 0 && dao.profilePhotoReferenceCount(value) == 0) {
            if (file.isFile) file.delete()
            // A subfolder left empty is removed, but never either root folder.
            file.parentFile?.let { parent ->
                if (parent != managed && parent != restored && parent.list()?.isEmpty() == true) {
                    parent.delete()
                }
            }
        }
    }

    fun isOwned(uri: Uri): Boolean {
        if (uri.scheme != "file") return false
        val path = uri.path?.let { File(it).canonicalPath } ?: return false
        val directory = context.filesDir.canonicalPath
        // Anything under filesDir counts as owned, not only the photos folder.
        return path.startsWith(directory + File.separator)
    }

    suspend fun copy(source: Uri): String {
        var destination: File? = null
        return try {
            withContext(Dispatchers.IO) {
                val directory = File(context.filesDir, "photos").apply { check(exists() || mkdirs()) }
                val file = File(directory, "${UUID.randomUUID()}.img")
                // Set before any bytes are written, so a failed copy still deletes the partial
                // file in the catch.
                destination = file
                context.contentResolver.openInputStream(source).use { input ->
                    requireNotNull(input)
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                }
                // normalizeImported may delete the file and return a new one, so destination is
                // updated for the catch to delete the right file.
                destination = normalizeImported(file)
                Uri.fromFile(destination).toString()
            }
        } catch (expected: Exception) {
            destination?.delete()
            throw expected
        }
    }

    // Rewrites the image with its EXIF orientation applied, replacing the original file.
    @Throws(FileNotFoundException::class)
    internal fun normalizeImported(file: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // A file that does not decode as an image fails here with IllegalArgumentException.
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Invalid photo" }

        // Unreadable EXIF is treated as normal orientation, leaving the file as it is.
        val orientation = runCatching {
            ExifInterface(file.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        if (orientation == ExifInterface.ORIENTATION_UNDEFINED ||
            orientation == ExifInterface.ORIENTATION_NORMAL
        ) return file

        var sampleSize = 1
        // Halves until both sides fit 4096; for 10000x3000 the loop gives 2, then 4, decoding to
        // about 2500x750.
        while (bounds.outWidth / sampleSize > 4096 || bounds.outHeight / sampleSize > 4096) {
            sampleSize *= 2
        }
        val source = requireNotNull(
            BitmapFactory.decodeFile(
                file.path,
                BitmapFactory.Options().apply { inSampleSize = sampleSize }
            )
        )
        val oriented = try {
            Bitmap.createBitmap(
                source, 0, 0, source.width, source.height,
                orientationTransform(orientation, source.width, source.height), true
            )
        } catch (expected: Exception) {
            source.recycle()
            throw expected
        }
        val normalized = File(file.parentFile, "${UUID.randomUUID()}.img")
        return try {
            // JPEG stays JPEG; every other type is written as PNG, where the quality of 95 has no
            // effect.
            val format = if (bounds.outMimeType == "image/jpeg") {
                Bitmap.CompressFormat.JPEG
            } else Bitmap.CompressFormat.PNG
            FileOutputStream(normalized).use { output ->
                check(oriented.compress(format, 95, output))
            }
            // The original is deleted only after the new file is fully written; if that delete
            // fails, the new file is removed and the original stays.
            check(file.delete())
            normalized
        } catch (expected: Exception) {
            normalized.delete()
            throw expected
        } finally {
            // createBitmap can return the source itself, so this guard stops it from being
            // recycled twice.
            if (oriented !== source) oriented.recycle()
            source.recycle()
        }
    }

    private fun orientationTransform(
        orientation: Int,
        width: Int,
        height: Int
    ): Matrix {
        // Arrays are row-major 3x3 as setValues takes them, and the translation terms keep output
        // in positive coordinates; ROTATE_90 maps (x, y) to (height - y, x), so corner (0,0) lands
        // at (height, 0).
        val values = when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
                floatArrayOf(-1f, 0f, width.toFloat(), 0f, 1f, 0f, 0f, 0f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 ->
                floatArrayOf(-1f, 0f, width.toFloat(), 0f, -1f, height.toFloat(), 0f, 0f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL ->
                floatArrayOf(1f, 0f, 0f, 0f, -1f, height.toFloat(), 0f, 0f, 1f)
            ExifInterface.ORIENTATION_TRANSPOSE ->
                floatArrayOf(0f, 1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
            ExifInterface.ORIENTATION_ROTATE_90 ->
                floatArrayOf(0f, -1f, height.toFloat(), 1f, 0f, 0f, 0f, 0f, 1f)
            ExifInterface.ORIENTATION_TRANSVERSE ->
                floatArrayOf(
                    0f, -1f, height.toFloat(),
                    -1f, 0f, width.toFloat(),
                    0f, 0f, 1f
                )
            ExifInterface.ORIENTATION_ROTATE_270 ->
                floatArrayOf(0f, 1f, 0f, -1f, 0f, width.toFloat(), 0f, 0f, 1f)
            else -> error("Unsupported photo orientation: $orientation")
        }
        return Matrix().apply { setValues(values) }
    }

    /**
     * Copies each cover that is not yet owned into managed storage and swaps the reference; a
     * cover that fails to copy is skipped and keeps its old value.
     */
    suspend fun migrateExisting(dao: EverdoneDao) = withContext(Dispatchers.IO) {
        dao.allAchievements().forEach { achievement ->
            val oldValue = achievement.coverUri ?: return@forEach
            if (isOwned(Uri.parse(oldValue))) return@forEach
            val copied = try {
                copy(Uri.parse(oldValue))
            } catch (expected: CancellationException) {
                throw expected
            } catch (ignored: Exception) {
                return@forEach
            }
            try {
                // When replacePhoto reports zero rows, nothing refers to the new copy, so it is
                // deleted.
                if (dao.replacePhoto(achievement.id, oldValue, copied) == 0) {
                    File(Uri.parse(copied).path!!).delete()
                }
            } catch (expected: CancellationException) {
                throw expected
            } catch (ignored: Exception) {
                File(Uri.parse(copied).path!!).delete()
            }
        }
    }

}

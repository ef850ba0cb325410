/*
 * Decodes the image behind a content URI string into a Compose ImageBitmap and returns null on any
 * failure.
 */
package net.brareren.everdone

import android.content.Context
import android.net.Uri
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

private fun loadAchievementBitmap(context: Context, uri: String): ImageBitmap? =
    runCatching {
        // The result is null when the resolver gives no stream or the bytes don't decode. use
        // closes the stream either way.
        context.contentResolver.openInputStream(Uri.parse(uri))?.use { stream ->
            BitmapFactory.decodeStream(stream)?.asImageBitmap()
        }
    }.getOrNull()

/*
 * Loads achievement photos from content URIs and draws them cropped around a focal point, with
 * optional zoom. rememberAchievementBitmap decodes the URI off the main thread and returns a
 * bitmap only for the URI currently asked for. The cover and timeline composables call it and pass
 * any bitmap to FocalPhotoImage. FocalPhotoImage turns a PhotoTransform into a zoomed Crop scale
 * and a PhotoCropGeometry alignment, and exposes the focal point and zoom as semantics properties.
 * Without a bitmap, the cover shows a drawable or an add-photo placeholder, while the timeline
 * shows nothing.
 */
package net.brareren.everdone.ui.screens

import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.ScaleFactor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.brareren.everdone.R
import net.brareren.everdone.domain.PhotoCropGeometry
import net.brareren.everdone.domain.PhotoFocalPoint
import net.brareren.everdone.domain.PhotoTransform

/**
 * Semantics keys for the focal point and zoom that FocalPhotoImage applies, so these values can be
 * read from the semantics tree.
 */
val PhotoFocalX = SemanticsPropertyKey<Float>("PhotoFocalX")
val PhotoFocalY = SemanticsPropertyKey<Float>("PhotoFocalY")
val PhotoZoom = SemanticsPropertyKey<Float>("PhotoZoom")

@Composable
fun rememberAchievementBitmap(uri: String?): ImageBitmap? {
    val context = LocalContext.current
    // The result is returned only when its recorded URI matches the current one, so a state value
    // left from an earlier key is never shown for a new URI.
    return produceState<LoadedPhoto?>(initialValue = null, uri, context) {
        // Clears the previous bitmap at once when the URI or context changes, so the old photo is
        // not shown while the new one loads.
        value = null
        if (!uri.isNullOrBlank()) {
            value = withContext(Dispatchers.IO) {
                // A failed open or decode gives a null bitmap inside LoadedPhoto instead of
                // throwing, and a null stream also gives null.
                LoadedPhoto(uri, runCatching {
                    context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
                }.getOrNull())
            }
        }
    }.value?.takeIf { it.uri == uri }?.bitmap
}

@Composable
fun FocalPhotoImage(
    bitmap: ImageBitmap,
    modifier: Modifier,
    transform: PhotoTransform,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val focal = transform.focal
    // Zoom applies only to Crop; any other scale draws at zoom 1, and the semantics report that 1.
    val zoom = if (contentScale == ContentScale.Crop) transform.zoom else 1f
    // Crop scaling multiplied by the zoom factor
    val scale = remember(contentScale, zoom) {
        // For example, a 1000x500 source in a 200x200 box gets a Crop factor of max(0.2, 0.4) =
        // 0.4, and zoom 2 makes it 0.8, giving 800x400 content.
        if (contentScale == ContentScale.Crop && zoom != 1f) object : ContentScale {
            override fun computeScaleFactor(srcSize: Size, dstSize: Size): ScaleFactor {
                val base = ContentScale.Crop.computeScaleFactor(srcSize, dstSize)
                return ScaleFactor(base.scaleX * zoom, base.scaleY * zoom)
            }
        } else contentScale
    }
    val alignment = remember(contentScale, focal) {
        // For Crop, the offset comes from PhotoCropGeometry using the scaled content size and the
        // available space, rounded to whole pixels; other scales are centred.
        if (contentScale != ContentScale.Crop) Alignment.Center else object : Alignment {
            override fun align(size: IntSize, space: IntSize, layoutDirection: LayoutDirection): IntOffset {
                val position = PhotoCropGeometry.position(
                    size.width.toFloat(),
                    size.height.toFloat(),
                    space.width.toFloat(),
                    space.height.toFloat(),
                    focal,
                )
                return IntOffset(position.offsetX.roundToInt(), position.offsetY.roundToInt())
            }
        }
    }
    val photoDescription = stringResource(R.string.achievement_photo)
    Image(
        bitmap = bitmap,
        contentDescription = photoDescription,
        modifier = modifier.semantics {
            set(PhotoFocalX, focal.x)
            set(PhotoFocalY, focal.y)
            set(PhotoZoom, zoom)
        },
        alignment = alignment,
        contentScale = scale,
    )
}

@Composable
fun AchievementCover(
    uri: String?,
    modifier: Modifier,
    fallback: Boolean = true,
    transform: PhotoTransform = PhotoTransform.Default,
) {
    val clippedModifier = modifier.clip(RoundedCornerShape(12.dp))
    val bitmap = rememberAchievementBitmap(uri)
    // A loaded bitmap comes first, then the fallback drawable, and the add-photo placeholder
    // appears only when fallback is false.
    when {
        bitmap != null -> FocalPhotoImage(bitmap, clippedModifier, transform)
        fallback -> Image(painterResource(R.drawable.everdone_mountain_hero), null, clippedModifier, contentScale = ContentScale.Crop)
        else -> Box(clippedModifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.AddAPhoto, stringResource(R.string.add_photo), tint = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
fun TimelinePhoto(uri: String?, modifier: Modifier, transform: PhotoTransform) {
    // Emits nothing, not even the spacer, while loading, when the URI is blank or when decoding
    // fails.
    val bitmap = rememberAchievementBitmap(uri) ?: return
    Spacer(Modifier.width(10.dp))
    FocalPhotoImage(bitmap, modifier, transform)
}

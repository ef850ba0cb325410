/*
 * Shows a full-screen dialog that draws a photo inside a centred crop frame and edits a focal
 * point and zoom for it. The focal x, focal y and zoom values live in saveable state, and every
 * way of changing them (drag and pinch, the accessibility actions) goes through the private
 * gesture helper. That helper asks PhotoCropGeometry for the next transform and writes it back
 * through setter lambdas. The canvas lays the image out with the same geometry, then darkens
 * everything outside the frame and outlines it. The frame is derived from the measured canvas
 * size, so nothing is drawn or changed until layout has reported a nonzero size.
 */
package net.brareren.everdone.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt
import net.brareren.everdone.R
import net.brareren.everdone.domain.PhotoCropGeometry
import net.brareren.everdone.domain.PhotoFocalPoint
import net.brareren.everdone.domain.PhotoTransform

/**
 * Lets the user pan and zoom a photo inside a crop frame of the given aspect ratio (a circle uses 1:1).
 * Changes stay local until Done passes the new transform to [onDone]; dismissing keeps the caller's
 * original transform.
 */
@Composable
fun PhotoPositionDialog(
    uri: String,
    initial: PhotoTransform,
    aspectRatio: Float,
    onDismiss: () -> Unit,
    onDone: (PhotoTransform) -> Unit,
    shape: PhotoCropShape = PhotoCropShape.Rectangle,
) {
    // Keyed by uri, so the values survive configuration changes and restart from initial when a
    // different photo is passed; a new initial with the same uri does not reset them.
    var focalX by rememberSaveable(uri) { mutableFloatStateOf(initial.focal.x) }
    var focalY by rememberSaveable(uri) { mutableFloatStateOf(initial.focal.y) }
    var zoom by rememberSaveable(uri) { mutableFloatStateOf(initial.zoom) }
    // Rebuilt on every recomposition from the three state values; this is what Done hands to
    // onDone.
    val current = PhotoTransform(PhotoFocalPoint(focalX, focalY), zoom)
    // While this is null, Done stays disabled, the gesture helper returns early and the canvas
    // draws only the backdrop, scrim and outline.
    val bitmap = rememberAchievementBitmap(uri)
    // Plain remember rather than saveable, because the size is reported again by onSizeChanged
    // after any recreation.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // The frame takes 84% of the canvas width unless 78% of the height is the tighter limit. For
    // example, a 1000x1200 canvas with ratio 1.5 gives min(840, 1404) = 840 wide and 560 high, at
    // left 80, top 320. A zero canvas yields an empty rect.
    val achievementRect = remember(canvasSize, aspectRatio, shape) {
        val effectiveAspectRatio = if (shape == PhotoCropShape.Circle) 1f else aspectRatio
        val cardWidth = minOf(canvasSize.width * .84f, canvasSize.height * .78f * effectiveAspectRatio)
        val cardHeight = cardWidth / effectiveAspectRatio
        Rect(
            (canvasSize.width - cardWidth) / 2f,
            (canvasSize.height - cardHeight) / 2f,
            (canvasSize.width + cardWidth) / 2f,
            (canvasSize.height + cardHeight) / 2f,
        )
    }
    val positionInstruction = stringResource(R.string.photo_position_instruction)
    // Rebuilt each composition; the getter lambdas make every action act on the latest state
    // rather than on values captured earlier.
    val actions = listOf(
        CustomAccessibilityAction(stringResource(R.string.photo_position_zoom_in)) {
            // Zoom steps of 1.25 and 0.8 multiply to 1, so zooming in and then out asks for the
            // starting zoom again; the centroid defaults to the frame centre.
            gesture(achievementRect, bitmap, { focalX }, { focalY }, { zoom }, { focalX = it }, { focalY = it }, { zoom = it }, 0f, 0f, 1.25f)
            true
        },
        CustomAccessibilityAction(stringResource(R.string.photo_position_zoom_out)) {
            gesture(achievementRect, bitmap, { focalX }, { focalY }, { zoom }, { focalX = it }, { focalY = it }, { zoom = it }, 0f, 0f, .8f)
            true
        },
        CustomAccessibilityAction(stringResource(R.string.photo_position_left)) {
            // Pans by a tenth of the frame width, using the same sign convention as a drag's pan
            // vector; the up and down actions use a tenth of the frame height.
            gesture(achievementRect, bitmap, { focalX }, { focalY }, { zoom }, { focalX = it }, { focalY = it }, { zoom = it }, -achievementRect.width * .1f, 0f, 1f)
            true
        },
        CustomAccessibilityAction(stringResource(R.string.photo_position_right)) {
            gesture(achievementRect, bitmap, { focalX }, { focalY }, { zoom }, { focalX = it }, { focalY = it }, { zoom = it }, achievementRect.width * .1f, 0f, 1f)
            true
        },
        CustomAccessibilityAction(stringResource(R.string.photo_position_up)) {
            gesture(achievementRect, bitmap, { focalX }, { focalY }, { zoom }, { focalX = it }, { focalY = it }, { zoom = it }, 0f, -achievementRect.height * .1f, 1f)
            true
        },
        CustomAccessibilityAction(stringResource(R.string.photo_position_down)) {
            gesture(achievementRect, bitmap, { focalX }, { focalY }, { zoom }, { focalX = it }, { focalY = it }, { zoom = it }, 0f, achievementRect.height * .1f, 1f)
            true
        },
    )
    // Turning off the platform width lets the dialog fill the screen; the Surface below caps it at
    // 840dp on wide displays.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        // Back calls onDismiss, so the local edits are dropped and the caller's transform stays as
        // it was.
        BackHandler(onBack = onDismiss)
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Surface(Modifier.widthIn(max = 840.dp).fillMaxWidth().fillMaxHeight()) {
                // Keeps the buttons and the canvas clear of system bars and display cutouts.
                Column(Modifier.safeDrawingPadding()) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onDismiss, Modifier.testTag("photo-position-cancel")) {
                            Text(stringResource(R.string.cancel))
                        }
                        Text(
                            stringResource(R.string.photo_position_title),
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Passes the transform built at the last composition, which already
                        // reflects every state write made before the click.
                        TextButton(
                            { onDone(current) },
                            Modifier.testTag("photo-position-done"),
                            enabled = bitmap != null,
                        ) {
                            Text(stringResource(R.string.save))
                        }
                    }
                    // The canvas takes whatever height the other rows leave. Clipping stops a
                    // zoomed image from painting over the buttons.
                    Canvas(
                        Modifier.fillMaxWidth().weight(1f).clipToBounds()
                            .onSizeChanged { canvasSize = it }
                            .testTag("photo-position-surface")
                            .semantics(mergeDescendants = false) {
                                contentDescription = positionInstruction
                                customActions = actions
                                // Publishes the live values under these semantics keys so they can
                                // be read from the semantics tree alongside the custom actions.
                                this[PhotoFocalX] = focalX
                                this[PhotoFocalY] = focalY
                                this[PhotoZoom] = zoom
                            }
                            .pointerInput(bitmap, achievementRect) {
                                // With panZoomLock off, pan and pinch apply in the same event; the
                                // rotation argument is ignored.
                                detectTransformGestures(panZoomLock = false) { centroid, pan, zoomChange, _ ->
                                    gesture(
                                        achievementRect,
                                        bitmap,
                                        { focalX },
                                        { focalY },
                                        { zoom },
                                        { focalX = it },
                                        { focalY = it },
                                        { zoom = it },
                                        pan.x,
                                        pan.y,
                                        zoomChange,
                                        centroid,
                                    )
                                }
                            },
                    ) {
                        drawRect(Color(0xFF171717))
                        // Skips the photo while the bitmap is missing or the frame has no area,
                        // which also keeps calculate from receiving a zero frame size.
                        bitmap?.takeIf { achievementRect.width > 0f && achievementRect.height > 0f }?.let {
                            val geometry = PhotoCropGeometry.calculate(
                                it.width.toFloat(),
                                it.height.toFloat(),
                                achievementRect.width,
                                achievementRect.height,
                                current,
                            )
                            // The geometry's offsets are relative to the frame, so the frame's
                            // top-left is added to place the image in canvas coordinates before
                            // rounding to whole pixels.
                            drawImage(
                                it,
                                dstOffset = IntOffset(
                                    (achievementRect.left + geometry.offsetX).roundToInt(),
                                    (achievementRect.top + geometry.offsetY).roundToInt(),
                                ),
                                dstSize = IntSize(geometry.width.roundToInt(), geometry.height.roundToInt()),
                            )
                        }
                        // With the even-odd rule, the area covered by both the full-canvas rect
                        // and the frame shape counts twice and is left unfilled. The scrim
                        // therefore darkens only what lies outside the frame.
                        val scrim = Path().apply {
                            fillType = PathFillType.EvenOdd
                            addRect(Rect(Offset.Zero, size))
                            if (shape == PhotoCropShape.Circle) addOval(achievementRect) else addRect(achievementRect)
                        }
                        drawPath(scrim, Color.Black.copy(alpha = .50f))
                        // A 1dp white outline matching the scrim's hole marks the crop edge.
                        if (shape == PhotoCropShape.Circle) {
                            drawOval(
                                Color.White,
                                achievementRect.topLeft,
                                achievementRect.size,
                                style = Stroke(width = 1.dp.toPx()),
                            )
                        } else {
                            drawRect(
                                Color.White,
                                achievementRect.topLeft,
                                achievementRect.size,
                                style = Stroke(width = 1.dp.toPx()),
                            )
                        }
                    }
                    Text(
                        positionInstruction,
                        Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Resets to a centred focal point at zoom 1 without closing the dialog or
                    // calling onDone.
                    TextButton(
                        {
                            focalX = .5f
                            focalY = .5f
                            zoom = 1f
                        },
                        Modifier.align(Alignment.CenterHorizontally).testTag("photo-position-reset"),
                    ) {
                        Text(stringResource(R.string.photo_position_reset))
                    }
                }
            }
        }
    }
}

/**
 * Takes getters and setters instead of plain values so a long-lived gesture closure always starts
 * from the current state and writes the result back to it. It does nothing until both a bitmap and
 * a non-empty frame exist.
 */
private fun gesture(
    achievementRect: Rect,
    bitmap: ImageBitmap?,
    currentFocalX: () -> Float,
    currentFocalY: () -> Float,
    currentZoom: () -> Float,
    updateFocalX: (Float) -> Unit,
    updateFocalY: (Float) -> Unit,
    updateZoom: (Float) -> Unit,
    panX: Float,
    panY: Float,
    zoomChange: Float,
    centroid: Offset = achievementRect.center,
) {
    if (bitmap == null || achievementRect.width <= 0f || achievementRect.height <= 0f) return
    val current = PhotoTransform(PhotoFocalPoint(currentFocalX(), currentFocalY()), currentZoom())
    // Computes the layout for the current transform first, because gesture is a member of that
    // geometry result.
    val geometry = PhotoCropGeometry.calculate(bitmap.width.toFloat(), bitmap.height.toFloat(), achievementRect.width, achievementRect.height, current)
    // The centroid is converted to frame-local coordinates. For example, a touch at (500, 600)
    // with the frame at left 80, top 320 is passed as (420, 280).
    val next = geometry.gesture(
        achievementRect.width,
        achievementRect.height,
        current,
        panX,
        panY,
        zoomChange,
        centroid.x - achievementRect.left,
        centroid.y - achievementRect.top,
    )
    // The three values are written back as separate state updates, taken from the one transform
    // that geometry.gesture returned.
    updateFocalX(next.focal.x)
    updateFocalY(next.focal.y)
    updateZoom(next.zoom)
}

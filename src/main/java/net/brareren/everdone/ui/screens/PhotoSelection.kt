/*
 * Lets the user add, replace, reposition or remove a photo through a source chooser, the camera or
 * the system photo picker, and copies the chosen image through PhotoStorage before reporting it.
 * rememberPhotoSelection owns the chooser, both launchers, the blocking copy dialog and the error
 * dialog, and returns a PhotoSelection whose open shows the chooser.
 * rememberPositionedPhotoSelection wraps it: it holds a new copy back until the position dialog is
 * confirmed, then reports it with a transform, and discards it on dismissal or on leaving. Flow
 * state is kept in rememberSaveable, so a capture or copy in progress survives activity
 * recreation.
 */
package net.brareren.everdone.ui.screens

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.brareren.everdone.R
import net.brareren.everdone.data.PhotoStorage
import net.brareren.everdone.domain.PhotoTransform

/**
 * busy is true while a copy runs. open shows the source chooser, but does nothing while busy.
 */
class PhotoSelection(
    val busy: Boolean,
    val open: () -> Unit
)

/**
 * A new photo opens the position dialog with the default transform and is reported only on Done,
 * as onSelected(previous currentUri, new copy, transform). Reposition shows the current photo with
 * its existing transform and reports onSelected(currentUri, currentUri, transform). Remove reports
 * onSelected(currentUri, null, Default) at once.
 */
@Composable
fun rememberPositionedPhotoSelection(
    currentUri: String?,
    transform: PhotoTransform,
    aspectRatio: Float,
    shape: PhotoCropShape = PhotoCropShape.Rectangle,
    onDiscard: (String) -> Unit,
    onSelected: (assetUri: String?, sourceUri: String?, transform: PhotoTransform) -> Unit
): PhotoSelection {
    /**
     * Copy not yet confirmed; it goes to onDiscard on dismissal or when the composable leaves.
     */
    var retainedUri by rememberSaveable { mutableStateOf<String?>(null) }
    var repositioning by rememberSaveable { mutableStateOf(false) }
    /**
     * The currentUri at the moment a new copy arrived or repositioning began, passed later as the
     * first onSelected argument.
     */
    var captureReplacementUri by rememberSaveable { mutableStateOf<String?>(null) }
    /**
     * Read at dispose time, so the newest onDiscard is called rather than the one from the first
     * composition.
     */
    val latestOnDiscard = rememberUpdatedState(onDiscard)

    val context = LocalContext.current
    /**
     * Walks the baseContext chain of ContextWrappers to the hosting Activity, or null if there is
     * none. This tells a configuration change apart from leaving.
     */
    val activity = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()
    }

    // Discard an unconfirmed photo when leaving, but keep it across configuration changes.
    DisposableEffect(Unit) {
        onDispose {
            // With no Activity found the check counts as leaving, so the copy is discarded.
            if (activity?.isChangingConfigurations != true) {
                retainedUri?.let { latestOnDiscard.value(it) }
            }
        }
    }

    val selection = rememberPhotoSelection(
        currentUri = currentUri,
        onPosition = {
            captureReplacementUri = currentUri
            repositioning = true
        },
        onSelected = { uri ->
            if (uri == null) {
                // Remove is reported straight away, without a dialog.
                onSelected(currentUri, null, PhotoTransform.Default)
            } else {
                // A new copy: recording it and the photo it replaces opens the position dialog
                // below.
                captureReplacementUri = currentUri
                retainedUri = uri
            }
        }
    )

    /**
     * A pending new copy takes precedence; otherwise the current photo is shown only while
     * repositioning. Example: with currentUri = A and new copy B, source = B with the default
     * transform; after Reposition, source = A with the stored transform.
     */
    val source = retainedUri ?: captureReplacementUri.takeIf { repositioning }
    if (source != null) {
        // Dismiss clears both flags and discards only a new copy, never the current photo. Done
        // clears retainedUri without discarding, so the dispose hook no longer touches the copy
        // handed to onSelected.
        PhotoPositionDialog(
            uri = source,
            initial = if (retainedUri != null) PhotoTransform.Default else transform,
            aspectRatio = aspectRatio,
            shape = shape,
            onDismiss = {
                val discardedUri = retainedUri
                retainedUri = null
                repositioning = false
                discardedUri?.let(onDiscard)
            },
            onDone = { t ->
                retainedUri = null
                repositioning = false
                onSelected(captureReplacementUri, source, t)
            }
        )
    }

    return selection
}

/**
 * Obtains an image from the camera or the picker, copies it through PhotoStorage and passes the
 * copy's URI to onSelected; Remove passes null. A non-null onPosition adds a Position item to the
 * chooser.
 */
@Composable
fun rememberPhotoSelection(
    currentUri: String?,
    onPosition: (() -> Unit)? = null,
    onSelected: (String?) -> Unit
): PhotoSelection {
    val context = LocalContext.current
    val storage = remember(context) { PhotoStorage(context) }
    val latestOnSelected = rememberUpdatedState(onSelected)
    var sourceChooserVisible by rememberSaveable { mutableStateOf(false) }
    // URI and file path of the camera destination. They are saveable so the result can still be
    // matched, and the file deleted, after recreation.
    var captureUri by rememberSaveable { mutableStateOf<String?>(null) }
    var captureFilePath by rememberSaveable { mutableStateOf<String?>(null) }
    // Image URI waiting to be copied; non-null means busy, and it drives the copy effect below.
    var pendingSource by rememberSaveable { mutableStateOf<String?>(null) }
    var copyFailed by rememberSaveable { mutableStateOf(false) }

    // Runs once on entry, off the main thread. captureFilePath is non-null here only when restored
    // state had a capture in flight.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            storage.cleanupAbandonedCameraCaptures(captureFilePath)
        }
    }

    LaunchedEffect(pendingSource) {
        // The finally block resets pendingSource to null, which restarts this effect, and it then
        // returns here.
        val source = pendingSource ?: return@LaunchedEffect
        try {
            latestOnSelected.value(storage.copy(Uri.parse(source)))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            copyFailed = true
        } finally {
            // The camera's own file is deleted whether the copy succeeded or failed; URIs other
            // than captureUri are left alone.
            if (source == captureUri) {
                storage.deleteCameraCapture(captureFilePath)
                captureUri = null
                captureFilePath = null
            }
            pendingSource = null
        }
    }

    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // Persisting read access can fail for some URIs; the failure is ignored and the copy
            // is attempted anyway.
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            pendingSource = uri.toString()
        }
    }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) {
            // A saved capture is copied through pendingSource, and a cancelled or failed capture
            // deletes its file instead.
            pendingSource = captureUri
        } else {
            storage.deleteCameraCapture(captureFilePath)
            captureUri = null
            captureFilePath = null
        }
    }

    if (sourceChooserVisible) {
        PhotoSourceChooser(
            currentUri = currentUri,
            onCamera = {
                sourceChooserVisible = false
                try {
                    // Stored before launching so the result callback and the cleanup can find the
                    // destination.
                    val captureDestination = storage.createCameraCapture()
                    captureUri = captureDestination.uri.toString()
                    captureFilePath = captureDestination.path
                    takePicture.launch(captureDestination.uri)
                } catch (_: Exception) {
                    storage.deleteCameraCapture(captureFilePath)
                    captureUri = null
                    captureFilePath = null
                    copyFailed = true
                }
            },
            onGallery = {
                sourceChooserVisible = false
                pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            onRemove = {
                sourceChooserVisible = false
                latestOnSelected.value(null)
            },
            onDismiss = { sourceChooserVisible = false },
            onPosition = onPosition?.let { position ->
                {
                    // Closes the chooser before the caller's position step runs.
                    sourceChooserVisible = false
                    position()
                }
            }
        )
    }

    // Blocking dialog while the chosen photo is being copied.
    if (pendingSource != null) {
        // No buttons and an empty dismiss handler, so the dialog stays until the copy effect
        // clears pendingSource.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            text = { CircularProgressIndicator() }
        )
    }

    if (copyFailed) {
        AlertDialog(
            onDismissRequest = { copyFailed = false },
            confirmButton = { TextButton(onClick = { copyFailed = false }) { Text(stringResource(R.string.close)) } },
            text = { Text(stringResource(R.string.photo_copy_failed)) }
        )
    }

    // While a copy is running, open only recomposes nothing and the chooser stays hidden.
    return PhotoSelection(pendingSource != null) { if (pendingSource == null) sourceChooserVisible = true }
}

/**
 * Camera and gallery are always offered. Position appears only with a current photo and an
 * onPosition handler, and Remove, in error colours, only with a current photo. Titles and labels
 * change once a photo exists.
 */
@Composable
private fun PhotoSourceChooser(
    currentUri: String?,
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
    onPosition: (() -> Unit)?
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(if (currentUri == null) R.string.add_photo else R.string.photo_source_title)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                ListItem(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onCamera)
                        .testTag("photo-source-camera"),
                    headlineContent = {
                        Text(
                            stringResource(
                                if (currentUri == null) R.string.photo_camera else R.string.photo_take_new
                            )
                        )
                    },
                    leadingContent = { Icon(Icons.Filled.PhotoCamera, contentDescription = null) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
                ListItem(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onGallery)
                        .testTag("photo-source-gallery"),
                    headlineContent = {
                        Text(
                            stringResource(
                                if (currentUri == null) R.string.photo_gallery else R.string.photo_choose_gallery
                            )
                        )
                    },
                    leadingContent = { Icon(Icons.Filled.PhotoLibrary, contentDescription = null) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
                if (currentUri != null && onPosition != null) {
                    ListItem(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onPosition)
                            .testTag("photo-source-position"),
                        headlineContent = { Text(stringResource(R.string.photo_position_edit)) },
                        leadingContent = { Icon(Icons.Filled.Crop, contentDescription = null) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                    )
                }
                if (currentUri != null) {
                    ListItem(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onRemove)
                            .testTag("photo-source-remove"),
                        headlineContent = { Text(stringResource(R.string.remove_photo)) },
                        leadingContent = { Icon(Icons.Filled.Delete, contentDescription = null) },
                        colors = ListItemDefaults.colors(
                            containerColor = Color.Transparent,
                            headlineColor = MaterialTheme.colorScheme.error,
                            leadingIconColor = MaterialTheme.colorScheme.error
                        )
                    )
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
    )
}

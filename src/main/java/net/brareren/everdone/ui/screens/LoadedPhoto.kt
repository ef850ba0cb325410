package net.brareren.everdone.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

/** A photo uri paired with its decoded bitmap. */
internal data class LoadedPhoto(val uri: String, val bitmap: ImageBitmap?)

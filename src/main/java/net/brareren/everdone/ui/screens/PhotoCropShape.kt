/*
 * Names the two outlines a photo crop can take.
 */
package net.brareren.everdone.ui.screens

enum class PhotoCropShape {
    Rectangle,
    Circle
}

/*
 * Lays a scaled image over a viewport so that it covers the viewport, and turns drags and pinches
 * into a new focal point and zoom. The companion sizes the image and places the focal point at the
 * viewport centre. The instance methods move that layout and then read the focal point back from
 * the resulting offsets.
 */
package net.brareren.everdone.domain

/**
 * Offsets are the image's top-left corner relative to the viewport. When the geometry comes from
 * position, each offset lies between min(viewport minus size, 0) and 0, so no gap shows at an
 * edge.
 */
data class PhotoCropGeometry(
    val width: Float,
    val height: Float,
    val offsetX: Float,
    val offsetY: Float
) {
    fun pan(viewportWidth: Float, viewportHeight: Float, dx: Float, dy: Float, focal: PhotoFocalPoint): PhotoFocalPoint {
        // Example: width 200, viewport 100, offset -50 and dx -80 give -130, which clamps to -100.
        // Focal x then becomes (50 + 100) / 200 = 0.75.
        val adjustedX = (offsetX + dx).coerceIn((viewportWidth - width).coerceAtMost(0f), 0f)
        val adjustedY = (offsetY + dy).coerceIn((viewportHeight - height).coerceAtMost(0f), 0f)
        // An axis that does not overflow the viewport keeps its previous focal coordinate.
        return PhotoFocalPoint.clamped(
            x = if (width > viewportWidth) (viewportWidth / 2f - adjustedX) / width else focal.x,
            y = if (height > viewportHeight) (viewportHeight / 2f - adjustedY) / height else focal.y
        )
    }

    /**
     * Expects this geometry to have been computed for transform, because the zoom ratio is applied
     * to this width and height.
     */
    fun gesture(
        viewportWidth: Float,
        viewportHeight: Float,
        transform: PhotoTransform,
        panX: Float,
        panY: Float,
        zoomFactor: Float,
        centroidX: Float,
        centroidY: Float
    ): PhotoTransform {
        require(listOf(panX, panY, zoomFactor, centroidX, centroidY).all { it.isFinite() } && zoomFactor > 0f)
        if (panX == 0f && panY == 0f && zoomFactor == 1f) return transform
        val nextZoom = (transform.zoom * zoomFactor).coerceIn(1f, PhotoTransform.MAX_ZOOM)
        // scale is the zoom change that remains after clamping, so at MAX_ZOOM it is 1 and only
        // the pan moves the image.
        val scale = nextZoom / transform.zoom
        val nextWidth = width * scale
        val nextHeight = height * scale
        // Scale around the gesture centroid, then keep the image covering the viewport.
        val nextOffsetX = (centroidX - (centroidX - offsetX) * scale + panX)
            .coerceIn((viewportWidth - nextWidth).coerceAtMost(0f), 0f)
        val nextOffsetY = (centroidY - (centroidY - offsetY) * scale + panY)
            .coerceIn((viewportHeight - nextHeight).coerceAtMost(0f), 0f)
        // Example: offset -50, centroid 50 and scale 2 give 50 - 100 * 2 = -150, which lies within
        // [-300, 0]. Focal x is then (50 + 150) / 400 = 0.5, so the point under the centroid stays
        // fixed.
        val focal = PhotoFocalPoint.clamped(
            x = if (nextWidth > viewportWidth) (viewportWidth / 2f - nextOffsetX) / nextWidth else transform.focal.x,
            y = if (nextHeight > viewportHeight) (viewportHeight / 2f - nextOffsetY) / nextHeight else transform.focal.y
        )
        return PhotoTransform(focal, nextZoom)
    }

    companion object {
        fun minimumScale(sourceWidth: Float, sourceHeight: Float, viewportWidth: Float, viewportHeight: Float): Float {
            require(listOf(sourceWidth, sourceHeight, viewportWidth, viewportHeight).all { it.isFinite() && it > 0f })
            // The larger ratio covers both axes: a 400x200 source in a 100x100 viewport gives 0.5,
            // which shows the image at 200x100.
            return maxOf(viewportWidth / sourceWidth, viewportHeight / sourceHeight)
        }

        fun calculate(
            sourceWidth: Float,
            sourceHeight: Float,
            viewportWidth: Float,
            viewportHeight: Float,
            transform: PhotoTransform
        ): PhotoCropGeometry {
            val scale = minimumScale(sourceWidth, sourceHeight, viewportWidth, viewportHeight) * transform.zoom
            return position(sourceWidth * scale, sourceHeight * scale, viewportWidth, viewportHeight, transform.focal)
        }

        /**
         * Same layout at zoom 1.
         */
        fun calculate(
            sourceWidth: Float,
            sourceHeight: Float,
            viewportWidth: Float,
            viewportHeight: Float,
            focal: PhotoFocalPoint
        ): PhotoCropGeometry {
            val scale = minimumScale(sourceWidth, sourceHeight, viewportWidth, viewportHeight)
            return position(sourceWidth * scale, sourceHeight * scale, viewportWidth, viewportHeight, focal)
        }

        fun position(
            width: Float,
            height: Float,
            viewportWidth: Float,
            viewportHeight: Float,
            focal: PhotoFocalPoint
        ): PhotoCropGeometry {
            // Example: a 200-wide image in a 100-wide viewport at focal 0.5 gets x = -50. At focal
            // 0.9 the raw -130 clamps to -100.
            val x = viewportWidth / 2f - width * focal.x
            val y = viewportHeight / 2f - height * focal.y
            return PhotoCropGeometry(
                width,
                height,
                x.coerceIn((viewportWidth - width).coerceAtMost(0f), 0f),
                y.coerceIn((viewportHeight - height).coerceAtMost(0f), 0f)
            )
        }
    }
}

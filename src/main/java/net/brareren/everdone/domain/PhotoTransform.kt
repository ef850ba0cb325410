/*
 * Holds a focal point and zoom; construction throws unless zoom is finite and within 1 to
 * MAX_ZOOM.
 */
package net.brareren.everdone.domain

data class PhotoTransform(
    val focal: PhotoFocalPoint = PhotoFocalPoint.Center,
    val zoom: Float = 1f,
) {
    init {
        require(zoom.isFinite() && zoom in 1f..MAX_ZOOM)
    }

    companion object {
        const val MAX_ZOOM = 4f
        val Default = PhotoTransform()
    }
}

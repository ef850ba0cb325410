/*
 * Pairs a photo URI with its focal point.
 */
package net.brareren.everdone.domain

data class PhotoPresentation(
    val uri: String?,
    val focal: PhotoFocalPoint = PhotoFocalPoint.Center,
) {
    /**
     * A changed URI resets the focal point to the centre.
     */
    fun replace(uri: String?) = if (uri == this.uri) this else PhotoPresentation(uri)
}

/*
 * Holds a fractional position within an image, from 0 to 1 on each axis. The constructor throws
 * outside that range, while clamped coerces values and turns non-finite ones into 0.5.
 */
package net.brareren.everdone.domain

data class PhotoFocalPoint(
    val x: Float = 0.5f,
    val y: Float = 0.5f,
) {
    init {
        require(x.isFinite() && y.isFinite() && x in 0f..1f && y in 0f..1f)
    }

    companion object {
        val Center = PhotoFocalPoint()

        fun clamped(x: Float, y: Float) = PhotoFocalPoint(
            x = if (x.isFinite()) x.coerceIn(0f, 1f) else 0.5f,
            y = if (y.isFinite()) y.coerceIn(0f, 1f) else 0.5f
        )
    }
}

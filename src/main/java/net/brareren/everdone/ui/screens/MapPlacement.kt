/*
 * Holds a map node's box as top-left corner plus size, and derives its edge midpoints.
 */
package net.brareren.everdone.ui.screens

data class MapPlacement(
    val key: String,
    val kind: MapNodeKind,
    val referenceId: Long?,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
) {
    val centerX: Float
        get() = x + width / 2f
    /**
     * Midpoint of the top edge; bottom adds height to y.
     */
    val top: MapPoint
        get() = MapPoint(centerX, y)
    val bottom: MapPoint
        get() = MapPoint(centerX, y + height)
}

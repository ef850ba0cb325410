package net.brareren.everdone.ui.screens

/**
 * A point of the skills map in dp, as plain floats.
 */
data class MapPoint(val x: Float, val y: Float)

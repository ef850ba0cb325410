/*
 * Holds the endpoints of one map connector and the points it passes through.
 */
package net.brareren.everdone.ui.screens

data class MapConnector(val from: String, val to: String, val points: List<MapPoint>)

/*
 * Holds a node's id and label with its on-screen center and half size.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.ui.geometry.Offset

data class GraphNodeHitTarget(
    val id: String,
    val label: String,
    val center: Offset,

    val halfSize: Float,
)

/*
 * Pairs a route string with a text label and a composable icon lambda.
 */
package net.brareren.everdone.ui

import androidx.compose.runtime.Composable

internal data class Destination(
    val route: String,
    val label: String,
    val icon: @Composable () -> Unit,
)

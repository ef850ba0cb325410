/*
 * Exposes the controller's popBackStack as a bound no-argument action whose Boolean result is
 * discarded.
 */
package net.brareren.everdone

import androidx.navigation.NavHostController

private fun popBackStackAction92(navController: NavHostController): () -> Unit =
    navController::popBackStack

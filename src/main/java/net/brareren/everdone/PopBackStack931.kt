/*
 * Exposes popBackStack as a no-argument action bound to this controller, with its Boolean result
 * dropped.
 */
package net.brareren.everdone

import androidx.navigation.NavHostController

private fun popBackStackAction931(navController: NavHostController): () -> Unit =
    navController::popBackStack

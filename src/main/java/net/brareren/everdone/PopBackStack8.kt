/*
 * Exposes popBackStack as a no-argument action bound to the controller, ignoring its Boolean
 * result.
 */
package net.brareren.everdone

import androidx.navigation.NavHostController

private fun popBackStackAction8(navController: NavHostController): () -> Unit =
    navController::popBackStack

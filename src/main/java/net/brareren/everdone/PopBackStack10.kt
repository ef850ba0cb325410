/*
 * Exposes popBackStack as a no-argument action bound to the controller, dropping its Boolean
 * result.
 */
package net.brareren.everdone

import androidx.navigation.NavHostController

private fun popBackStackAction10(navController: NavHostController): () -> Unit =
    navController::popBackStack

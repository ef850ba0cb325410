/*
 * Leaves the gate route for onboarding when the UI state holds no profile, and otherwise for
 * profile.
 */
package net.brareren.everdone

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

private fun navigateFromGate(navController: NavHostController, state: State<EverdoneUiState>) {
    navController.navigate(if (state.value.profile == null) "onboarding" else "profile") {
        // Popping gate inclusively takes it off the back stack, so Back never returns to it.
        popUpTo("gate") { inclusive = true }
    }
}

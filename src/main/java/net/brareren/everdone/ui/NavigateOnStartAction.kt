/*
 * Picks the first screen from whether the UI state holds a profile, then navigates there.
 */
package net.brareren.everdone.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import net.brareren.everdone.EverdoneUiState

internal class NavigateOnStartAction(
    private val nav: NavHostController,
    private val state: State<EverdoneUiState>,
) {
    operator fun invoke() {
        val target = if (state.value.profile == null) {
            "onboarding"
        } else {
            "profile"
        }
        nav.navigate(target) {
            // The inclusive pop removes the gate entry itself, so Back from the target screen does
            // not return to it.
            popUpTo("gate") {
                inclusive = true
            }
        }
    }
}

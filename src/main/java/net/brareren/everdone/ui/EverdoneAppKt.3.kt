package net.brareren.everdone.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.ui.screens.NotificationSettingsScreen
import net.brareren.everdone.ui.screens.ProfileEditor

/**
 * Notification settings destination; its back action pops the back stack.
 */
@Composable
private fun AnimatedContentScope.notificationSettingsDestination(
    controller: NavHostController,
) {
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    NotificationSettingsScreen(
        onBack = onBack,
    )
}

/**
 * Profile editor destination: shows an editor for the current profile, if there is one.
 * Saving updates the profile details and pops the back stack once done.
 */
@Composable
private fun AnimatedContentScope.profileEditorDestination(
    model: EverdoneViewModel,
    uiState: State<EverdoneUiState>,
    controller: NavHostController,
) {
    val status = model.profileEditorStatus.collectAsState()
    // Keyed on Unit, so loading runs once when the destination enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.loadProfileForEditing() }
    // While the profile is null, this destination shows nothing.
    everdoneUiState(uiState).profile?.let { profile ->
        val onBack = remember(controller) { { controller.popBackStack(); Unit } }
        val onSave = remember(model, controller) {
            { name: String, description: String ->
                model.updateProfileDetails(name, description) {
                    // Popping happens inside the completion callback, so the editor stays open
                    // until updateProfileDetails calls it.
                    controller.popBackStack()
                }
            }
        }
        ProfileEditor(
            profile = profile,
            onBack = onBack,
            onSave = onSave,
            busy = profileEditorStatusOf(status).busy,
            failed = profileEditorStatusOf(status).failed,
        )
    }
}

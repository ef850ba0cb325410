package net.brareren.everdone.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import net.brareren.everdone.EverdoneUiState
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.ui.screens.EverdoneSplash
import net.brareren.everdone.ui.screens.NotificationSettingsScreen
import net.brareren.everdone.ui.screens.ProfileEditor
import net.brareren.everdone.ui.screens.SettingsScreen

// Builds the items of the bottom navigation bar and the main navigation host that maps each
// route to its destination.

@Composable
internal fun RowScope.navigationBarItems(
    destinations: List<Destination>,
    route: String?,
    controller: NavHostController,
    colors: NavigationBarItemColors
) {
    for ((index, destination) in destinations.withIndex()) {
        NavigationBarItem(
            selected = selectedDestination(route) == destination.route,
            onClick = {
                controller.navigate(destination.route) {
                    // Popping to the profile, the root once the start routes are gone, keeps the
                    // back stack shallow when switching tabs, and saveState keeps each tab's stack
                    // so restoreState can bring it back later.
                    popUpTo(Routes.Profile) {
                        saveState = true
                    }
                    // Tapping the tab that is already on top reuses that entry instead of stacking
                    // a duplicate.
                    launchSingleTop = true
                    restoreState = true
                }
            },
            icon = destination.icon,
            modifier = Modifier.testTag("nav-${destination.route}"),
            label = { NavigationLabel(destination.label) },
            colors = colors
        )
        // An extra "add" item sits right after the second destination.
        if (index == 1) {
            // Never marked selected, so it is never highlighted. With fewer than two destinations
            // it is not shown. It opens the edit/{id} route with id 0.
            NavigationBarItem(
                selected = false,
                onClick = { controller.navigate("edit/0") },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) }
            )
        }
    }
}

@Composable
fun everdoneAppContent(
    controller: NavHostController,
    state: State<EverdoneUiState>,
    model: EverdoneViewModel,
    languageTag: String,
    padding: PaddingValues
) {
    // The insets are consumed after padding so nested content does not pad for the same system
    // bars again.
    val modifier = Modifier.padding(padding).consumeWindowInsets(padding)
    // The graph starts on "splash", and the splash callback moves on to "gate".
    NavHost(controller, "splash", modifier) {
        composable("splash") {
            EverdoneSplash({
                controller.navigate("gate") { popUpToSplash() }
            })
        }
        composable("gate") { StartupContent(controller, state, it) }
        composable("onboarding") { OnboardingContent(model, controller, it) }
        composable("profile") { ProfileContent(model, controller, state, it) }
        composable("settings") { settingsDestination(controller, model)(this, it) }
        composable("notifications") { notificationSettingsDestination(controller) }
        composable("profile/edit") { profileEditorDestination(model, state, controller) }
    }
}

fun navigateToEdit(controller: NavHostController) { controller.navigate("edit/0") }
fun navigateToImport(controller: NavHostController) { controller.navigate("import") }
/**
 * Only the achievement's id is passed on to openAchievement.
 */
fun onAchievementClick(controller: NavHostController, it: AchievementWithDetails) { openAchievement(controller, it.id) }
fun navigateToSkillFocus(controller: NavHostController, skillId: Long) = controller.navigate("skills/focus/$skillId")
fun navigateToTimeline(controller: NavHostController) { controller.navigate("timeline") }
fun onProfilePhotoChanged(model: EverdoneViewModel, localPhotoUri: String?, cloudPhotoUrl: String?) { model.updateProfilePhoto(localPhotoUri, cloudPhotoUrl) }
/**
 * With launchSingleTop, a repeated tap while settings is on top does not stack a second settings
 * entry.
 */
fun navigateToSettings(controller: NavHostController) { controller.navigate("settings") { launchSingleTop = true } }

/**
 * Each callback is remembered against the controller or model it captures, so it keeps the same
 * instance across recompositions and SettingsScreen is not handed new lambdas each time.
 */
internal fun settingsDestination(controller: NavHostController, model: EverdoneViewModel): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { _ ->
    val onBackClick = remember(controller) { { controller.popBackStack(); Unit } }
    val onProfileEditClick = remember(controller) { { controller.navigate("profile/edit") { launchSingleTop = true } } }
    val onNotificationsClick = remember(controller) { { controller.navigate("notifications") } }
    val onAiSettingsClick = remember(controller) { { controller.navigate("settings/ai") } }
    val onTaxonomyClick = remember(controller) { { controller.navigate("settings/taxonomy") } }
    val onSeedDebugData = remember(model) { { name: String, about: String, titles: List<String> -> model.seedDebugData(name, about, titles); Unit } }
    SettingsScreen(onBackClick, onProfileEditClick, onNotificationsClick, onAiSettingsClick, onTaxonomyClick, onSeedDebugData)
}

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
    // Keyed on Unit, so a failure left from an earlier visit is cleared once when the destination
    // enters composition, not on every recomposition.
    LaunchedEffect(Unit) { ClearProfileEditorError(model)(this) }
    // While the profile is null, this destination shows nothing.
    uiState.value.profile?.let { profile ->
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
            busy = status.value.busy,
            failed = status.value.failed,
        )
    }
}

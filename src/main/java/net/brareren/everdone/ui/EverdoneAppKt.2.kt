package net.brareren.everdone.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.ui.screens.SettingsScreen

fun navigateToHome(controller: NavHostController) = controller.navigate("home")

/**
 * Each callback is remembered against the controller or model it captures, so it keeps the same
 * instance across recompositions and SettingsScreen is not handed new lambdas each time. Sign-out
 * runs before the navigation to home.
 */
internal fun settingsDestination(controller: NavHostController, model: EverdoneViewModel): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { _ ->
    val onBackClick = remember(controller) { { controller.popBackStack(); Unit } }
    val onSignOutClick = remember(model, controller) { { model.signOut(); navigateToHome(controller) } }
    val onProfileEditClick = remember(controller) { { controller.navigate("profile/edit") { launchSingleTop = true } } }
    val onNotificationsClick = remember(controller) { { controller.navigate("notifications") } }
    val onAiSettingsClick = remember(controller) { { controller.navigate("settings/ai") } }
    val onTaxonomyClick = remember(controller) { { controller.navigate("settings/taxonomy") } }
    val onSeedDebugData = remember(model) { { name: String, about: String, photoUris: List<String> -> model.seedDebugData(name, about, photoUris) } }
    SettingsScreen(onBackClick, onSignOutClick, onProfileEditClick, onNotificationsClick, onAiSettingsClick, onTaxonomyClick, onSeedDebugData)
}

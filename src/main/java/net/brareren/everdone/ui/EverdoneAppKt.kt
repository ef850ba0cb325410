package net.brareren.everdone.ui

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
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.ui.screens.EverdoneSplash

// Builds the items of the bottom navigation bar and the main navigation host that maps each
// route to its destination.

@Composable
fun RowScope.navigationBarItems(
    destinations: List<Destination>,
    route: String,
    controller: NavHostController,
    colors: NavigationBarItemColors
) {
    for ((index, destination) in destinations.withIndex()) {
        NavigationBarItem(
            selected = selectedDestination(route) == destination.route,
            onClick = {
                controller.navigate(destination.route) {
                    // Popping to the start destination keeps the back stack shallow when switching
                    // tabs, and saveState keeps each tab's stack so restoreState can bring it back
                    // later.
                    popUpTo(controller.graph.findStartDestination().id) {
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
    state: State<*>,
    model: EverdoneViewModel,
    currentRoute: String,
    padding: PaddingValues
) {
    // The insets are consumed after padding so nested content does not pad for the same system
    // bars again.
    val modifier = Modifier.padding(padding).consumeWindowInsets(padding)
    // The graph starts on "splash", and the splash callback moves on to "gate".
    NavHost(controller, "splash", modifier) {
        composable("splash") {
            EverdoneSplash({
                controller.navigate("gate") { configureGateNavigation(this) }
            })
        }
        composable("gate") { gateDestination(controller, state, this, it) }
        composable("onboarding") { onboardingDestination(model, controller, this, it) }
        composable("profile") { profileDestination(model, controller, state, this, it) }
        composable("settings") { settingsDestination(controller, model, this, it) }
        composable("settings/taxonomy") { taxonomyDestination(model, controller, state, this, it) }
        composable("settings/ai") { aiSettingsDestination(model, controller, this, it) }
        composable("notifications") { notificationsDestination(controller, this, it) }
        composable("profile/edit") { profileEditDestination(model, state, controller, this, it) }
        composable("backup") { backupDestination(model, controller, this, it) }
        composable("everdone") { everdoneDestination(model, controller, state, this, it) }
        composable("timeline") { timelineDestination(controller, state, this, it) }
        composable("skills") { skillsDestination(controller, state, this, it) }
        // Path arguments are part of the route, so "skills/focus/{id}" and "skills" are separate
        // destinations.
        composable("skills/focus/{id}") { focusSkillDestination(controller, state, this, it) }
        composable("skill/{id}") { skillDestination(controller, model, state, this, it) }
        composable("category/{id}") { categoryDestination(controller, model, state, this, it) }
        composable("achievement/{id}") { achievementDestination(controller, model, state, this, it) }
        composable("edit/{id}") { editDestination(model, controller, currentRoute, state, this, it) }
        composable("import") { importDestination(model, controller, currentRoute, state, this, it) }
    }
}

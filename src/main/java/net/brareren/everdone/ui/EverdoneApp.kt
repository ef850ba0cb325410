package net.brareren.everdone.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.R

@Composable
fun EverdoneApp(
    model: EverdoneViewModel = viewModel(),
    notificationId: Long? = null,
    onNotificationConsumed: () -> Unit = {},
) {
    // Only the first configured locale is used.
    val languageTag = LocalContext.current.resources.configuration.locales[0].toLanguageTag()
    val state by model.state.collectAsState()
    val controller = rememberNavController()
    val entry by controller.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    val destinations = listOf(
        Destination("profile", stringResource(R.string.nav_profile)) {
            // The visible label already names the tab, so the icon has no description.
            Icon(Icons.Outlined.Person, contentDescription = null)
        },
        Destination("everdone", stringResource(R.string.nav_everdone)) {
            Icon(Icons.Outlined.CheckCircle, contentDescription = null)
        },
        Destination("timeline", stringResource(R.string.nav_timeline)) {
            Icon(Icons.Outlined.DateRange, contentDescription = null)
        },
        Destination("skills", stringResource(R.string.nav_skills)) {
            Icon(Icons.Outlined.Star, contentDescription = null)
        },
    )
    // The focus route is matched by its pattern string with "{id}", which is what the destination
    // route holds, not the filled-in id.
    val showNavigation = route in destinations.map { it.route } || route == "skills/focus/{id}"
    val itemColors = NavigationBarItemDefaults.colors(
        selectedIconColor = MaterialTheme.colorScheme.onSecondaryContainer,
        selectedTextColor = MaterialTheme.colorScheme.onSecondaryContainer,
        indicatorColor = MaterialTheme.colorScheme.secondaryContainer,
        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Reruns whenever the id, readiness or route changes, and waits until the route is a real
    // screen rather than null or one of the startup routes, so the jump is not made mid-startup.
    LaunchedEffect(notificationId, state.isReady(), route) {
        if (notificationId != null && state.isReady() && route != null &&
            route !in listOf("splash", "gate", "onboarding")
        ) {
            // Ids that match no loaded achievement are dropped without navigating.
            if (state.allAchievements.any { it.id == notificationId }) {
                controller.navigate("achievement/$notificationId")
            }
            // Called even when nothing was opened, so a stale or unknown id is consumed once and
            // not retried.
            onNotificationConsumed()
        }
    }

    Scaffold(
        bottomBar = {
            if (showNavigation) {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer,
                ) {
                    // The row scope is passed on so item composables scoped to it can be used
                    // inside.
                    NavigationBarContent(destinations, route, controller, itemColors, this)
                }
            }
        },
    ) { padding ->
        ScaffoldContent(controller, state, model, languageTag, padding)
    }
}

@Composable
private fun NavigationLabel(label: String) {
    BasicText(
        text = label,
        style = MaterialTheme.typography.labelMedium.copy(
            color = LocalContentColor.current,
            textAlign = TextAlign.Center,
        ),
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(minFontSize = 9.sp, maxFontSize = 12.sp, stepSize = 0.5.sp),
    )
}

private fun openAchievement(controller: NavHostController, id: Long) {
    controller.navigate("achievement/$id")
}

private fun openBackup(model: EverdoneViewModel, controller: NavHostController) {
    // Cleared before navigating, so the backup screen does not show a previous result.
    model.clearBackupStatus()
    controller.navigate("backup")
}

// The skill focus screen keeps the skills tab selected.
fun selectedDestination(route: String?) =
    if (route == "skills/focus/{id}") "skills" else route

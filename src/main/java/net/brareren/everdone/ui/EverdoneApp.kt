/*
 * Builds the root Compose UI: a Scaffold whose bottom navigation bar appears only on the four tab
 * routes and the skill focus route. EverdoneApp collects the view model's state once and passes it
 * down as a State, along with a single shared NavHostController. A notification id turns into a
 * one-time navigation to an achievement, but only after the state is ready and the startup routes
 * have been left. The startup, onboarding and profile content functions pass screen callbacks on
 * to navigation calls or view-model actions, and they wrap those lambdas in remember.
 */
package net.brareren.everdone.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import net.brareren.everdone.EverdoneUiState
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.R
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.ui.screens.ProfileScreen
import net.brareren.everdone.ui.screens.WelcomeScreen

@Composable
fun EverdoneApp(
    model: EverdoneViewModel = viewModel(),
    notificationId: Long? = null,
    onNotificationConsumed: () -> Unit = {},
) {
    // The first locale of the current configuration as a language tag, such as "en-US", which is
    // handed to the content.
    val languageTag = LocalContext.current.resources.configuration.locales[0].toLanguageTag()
    val state = model.state.collectAsState()
    val controller = rememberNavController()
    // Reading the entry as delegated State makes this composable recompose on each navigation, so
    // route and showNavigation follow the back stack.
    val entry by controller.currentBackStackEntryAsState()
    // This is null until the graph has a current destination. It holds the route pattern, such as
    // "skills/focus/{id}", not the filled-in path, which is why the pattern itself is compared
    // below.
    val route = entry?.destination?.route
    val destinations = listOf(
        Destination("profile", stringResource(R.string.nav_profile)) {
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
    // For example, "timeline" or "skills/focus/{id}" shows the bar, while any other route,
    // including null, hides it.
    val showNavigation = route in destinations.map { it.route } || route == "skills/focus/{id}"
    val itemColors = NavigationBarItemDefaults.colors(
        selectedIconColor = MaterialTheme.colorScheme.onSecondaryContainer,
        selectedTextColor = MaterialTheme.colorScheme.onSecondaryContainer,
        indicatorColor = MaterialTheme.colorScheme.secondaryContainer,
        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The effect restarts whenever the id, readiness or route changes, so a notification that
    // arrives during splash, gate or onboarding waits until a later destination is current.
    LaunchedEffect(notificationId, state.value.isReady, route) {
        if (notificationId != null && state.value.isReady && route != null &&
            route !in listOf("splash", "gate", "onboarding")
        ) {
            // An id that matches no loaded achievement is skipped without navigating, but it is
            // still reported as consumed so it is not handled again.
            if (state.value.allAchievements.any { it.id == notificationId }) {
                controller.navigate("achievement/$notificationId")
            }
            onNotificationConsumed()
        }
    }

    Scaffold(
        bottomBar = {
            if (showNavigation) {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer,
                ) {
                    navigationBarItems(destinations, route, controller, itemColors)
                }
            }
        },
    ) { padding ->
        everdoneAppContent(controller, state, model, languageTag, padding)
    }
}

/**
 * A one-line label that shrinks from 12sp down to 9sp in 0.5sp steps to fit, and is ellipsized
 * only if it still overflows at 9sp. Its color comes from LocalContentColor, so it takes whatever
 * content color the enclosing composable provides.
 */
@Composable
internal fun NavigationLabel(label: String) {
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

/**
 * Builds the concrete path from the id, so id 42 becomes "achievement/42", which fills the
 * achievement route's argument.
 */
internal fun openAchievement(controller: NavHostController, id: Long) {
    controller.navigate("achievement/$id")
}

/**
 * The backup status is cleared before navigating, so the backup screen opens after that reset
 * rather than with the earlier status.
 */
private fun openBackup(model: EverdoneViewModel, controller: NavHostController) {
    model.clearBackupStatus()
    controller.navigate("backup")
}

// The skill focus screen keeps the skills tab selected.
fun selectedDestination(route: String?) =
    if (route == "skills/focus/{id}") "skills" else route

/**
 * Route strings for the startup and onboarding flow. Other routes in this file are written as
 * literals, so any renamed route has to match everywhere it appears.
 */
object Routes {
    const val Splash = "splash"
    const val Onboarding = "onboarding"
    const val Profile = "profile"
}

// Drops the splash destination from the back stack.
internal fun NavOptionsBuilder.popUpToSplash() = popUpTo(Routes.Splash) { inclusive = true }

/**
 * While the state is not ready, this shows a centered spinner. Once it is ready, the startup
 * action runs inside an effect keyed by the profile, so it runs again if the profile changes while
 * this destination is shown.
 */
@Composable
internal fun AnimatedContentScope.StartupContent(
    controller: NavHostController,
    state: State<EverdoneUiState>,
    entry: NavBackStackEntry
) {
    val uiState = state.value
    if (uiState.isReady) {
        LaunchedEffect(uiState.profile) {
            // The action object is built and invoked immediately, inside the effect's coroutine.
            NavigateOnStartAction(controller, state)()
        }
    } else {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
}

@Composable
internal fun AnimatedContentScope.OnboardingContent(
    model: EverdoneViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    // Popping onboarding inclusively removes it from the back stack, so pressing back on the
    // profile screen cannot return to onboarding. This lambda serves as the restore callback.
    val onGetStarted = remember(controller) { { controller.navigate(Routes.Profile) { popUpTo(Routes.Onboarding) { inclusive = true } } } }
    // The profile is saved first, and navigation follows with the same onboarding pop.
    val onSaveProfile = remember(model, controller) {
        { name: String, description: String ->
            model.saveProfile(name, description)
            controller.navigate(Routes.Profile) {
                popUpTo(Routes.Onboarding) { inclusive = true }
            }
        }
    }
    WelcomeScreen(vm = model, onRestored = onGetStarted, onContinue = onSaveProfile)
}

@Composable
internal fun AnimatedContentScope.ProfileContent(
    model: EverdoneViewModel,
    controller: NavHostController,
    state: State<EverdoneUiState>,
    entry: NavBackStackEntry
) {
    // The photo status is collected separately from the main UI state, so the busy and failed
    // flags update on their own.
    val profilePhotoStatus by model.profilePhotoStatus.collectAsState()
    val uiState = state.value
    // Each callback is remembered against the controller or model it captures, so it keeps its
    // identity across recompositions and is rebuilt only when that dependency changes.
    ProfileScreen(
        state = uiState,
        onAdd = remember(controller) { { navigateToEdit(controller) } },
        onImport = remember(controller) { { navigateToImport(controller) } },
        onOpen = remember(controller) { { achievement: AchievementWithDetails -> onAchievementClick(controller, achievement) } },
        onBranch = remember(controller) { { id: Long -> navigateToSkillFocus(controller, id) } },
        onTimeline = remember(controller) { { navigateToTimeline(controller) } },
        onPhotoSelected = remember(model) { { original: String?, replacement: String? -> onProfilePhotoChanged(model, original, replacement) } },
        photoBusy = profilePhotoStatus.busy,
        photoFailed = profilePhotoStatus.failed,
        onDismissPhotoError = remember(model) { ClearProfilePhotoErrorAction(model)::invoke },
        onSettings = remember(controller) { { navigateToSettings(controller) } },
        onPhotoPositioned = remember(model) { UpdateProfilePhotoAction(model)::invoke },
        onDiscardPhoto = remember(model) { DiscardPhotoAction(model)::invoke },
        onOpenBackup = remember(model, controller) { { openBackup(model, controller) } },
    )
}

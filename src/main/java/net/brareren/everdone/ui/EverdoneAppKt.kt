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
import androidx.compose.runtime.State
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
import net.brareren.everdone.ui.screens.CategoryDetailsScreen
import net.brareren.everdone.ui.screens.EverdoneSplash
import net.brareren.everdone.ui.screens.SkillDetailsScreen
import net.brareren.everdone.ui.screens.SkillsScreen
import net.brareren.everdone.ui.screens.TimelineScreen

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
        composable("timeline") { timelineRoute(controller, state) }
        composable("skills") { skillsRoute(controller, state) }
        // Path arguments are part of the route, so "skills/focus/{id}" and "skills" are separate
        // destinations.
        composable("skills/focus/{id}") { skillsRoute(controller, state, it) }
        composable("skill/{id}") { skillDetailsRoute(controller, model, state, it) }
        composable("category/{id}") { entry ->
            val id = entry.arguments?.getString("id")?.toLongOrNull()
            // Unlike the other routes, this screen is still shown when the id is unreadable or
            // unknown, and receives a null category.
            CategoryDetailsScreen(
                category = id?.let { state.value.skillsReadModel.category(it) },
                nodeAppearances = state.value.nodeAppearances,
                onBack = remember(controller) { PopBackStackRef16(controller) },
                onOpenSkill = { skillId -> controller.navigate("skill/$skillId") },
                onOpenAchievement = remember(controller) { OpenAchievementRef16(controller) },
                // Favourites are toggled on the loaded achievement, so its details go along.
                onUpdateAchievement = { achievement ->
                    state.value.allAchievements.firstOrNull { it.id == achievement.id }?.let(model::toggleFavorite)
                },
                onSaveAppearance = remember(model) { SaveNodeAppearanceRef16(model) },
            )
        }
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
 * The id is embedded in the route string, and navigate throws if no registered destination matches
 * it.
 */
private fun NavHostController.openSkill(skillId: Long) = navigate("skill/$skillId")

private fun NavHostController.openCategory(categoryId: Long) = navigate("category/$categoryId")

@Composable
private fun AnimatedContentScope.timelineRoute(
    controller: NavHostController,
    state: State<EverdoneUiState>,
) {
    val uiState = state.value
    TimelineScreen(
        list = uiState.allAchievements,
        onAdd = remember(controller) { { navigateToEdit(controller) } },
        onOpen = remember(controller) {
            { achievement: AchievementWithDetails -> openAchievement(controller, achievement.id) }
        },
    )
}

/**
 * Without an entry, no direction is focused.
 */
@Composable
private fun AnimatedContentScope.skillsRoute(
    controller: NavHostController,
    state: State<EverdoneUiState>,
    entry: NavBackStackEntry? = null
) {
    val uiState = state.value
    // A missing profile or name shows as an empty player name.
    SkillsScreen(
        playerName = uiState.profile?.name.orEmpty(),
        model = uiState.skillsReadModel,
        nodeAppearances = uiState.nodeAppearances,
        onSkillClick = remember(controller) {
            { skillId: Long ->
                controller.openSkill(skillId)
            }
        },
        onCategoryClick = remember(controller) { { categoryId: Long -> controller.openCategory(categoryId) } },
        // The category to focus comes from the "id" route argument, if any.
        focusId = entry?.arguments?.getString("id")?.toLongOrNull(),
    )
}

@Composable
private fun AnimatedContentScope.skillDetailsRoute(
    controller: NavHostController,
    model: EverdoneViewModel,
    state: State<EverdoneUiState>,
    entry: NavBackStackEntry,
) {
    val uiState = state.value
    // The "id" argument is read as a string and then parsed, so a missing or non-numeric value
    // gives null.
    val skillId: Long? = entry.arguments?.getString("id")?.toLongOrNull()
    // With no parsable id, no lookup is made and the screen receives a null skill.
    val skill = skillId?.let { uiState.skillsReadModel.skill(id = it) }
    SkillDetailsScreen(
        skill = skill,
        model = uiState.skillsReadModel,
        nodeAppearances = uiState.nodeAppearances,
        onClose = remember(controller) { PopBackStackRef15(controller) },
        onAchievementClick = remember(controller) { OpenAchievementRef15(controller) },
        onCategoryClick = remember(controller) { { categoryId: Long -> controller.openCategory(categoryId) } },
        onSaveAppearance = remember(model) { SaveNodeAppearanceRef15(model) },
    )
}

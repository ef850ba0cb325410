package net.brareren.everdone.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.brareren.everdone.EverdoneUiState
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.ui.screens.SkillDetailsScreen
import net.brareren.everdone.ui.screens.SkillsScreen
import net.brareren.everdone.ui.screens.TimelineScreen

private fun NavHostController.openImport() = navigate("import")

/**
 * A new entry opens the edit route with id 0.
 */
private fun NavHostController.openEditNew() = navigate("edit/0")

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
    val uiState = uiStateOf(state)
    TimelineScreen(
        achievements = uiState.allAchievements,
        onNewClick = remember(controller) { { controller.openEditNew() } },
        onAchievementClick = remember(controller) {
            { achievement: AchievementWithDetails -> openAchievement(controller, achievement.id) }
        },
    )
}

/**
 * Without an entry, no skill is preselected.
 */
@Composable
private fun AnimatedContentScope.skillsRoute(
    controller: NavHostController,
    state: State<EverdoneUiState>,
    entry: NavBackStackEntry? = null
) {
    val uiState = uiStateOf(state)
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
        // The skill to preselect comes from the "id" route argument, if any.
        selectedSkillId = entry?.arguments?.getString("id")?.toLongOrNull(),
    )
}

@Composable
private fun AnimatedContentScope.skillDetailsRoute(
    controller: NavHostController,
    model: EverdoneViewModel,
    state: State<EverdoneUiState>,
    entry: NavBackStackEntry,
) {
    val uiState = uiStateOf(state)
    // The "id" argument is read as a string and then parsed, so a missing or non-numeric value
    // gives null.
    val skillId: Long? = entry.arguments?.getString("id")?.toLongOrNull()
    // With no parsable id, no lookup is made and the screen receives a null skill.
    val skill = skillId?.let { uiStateOf(state).skillsReadModel.skill(id = it) }
    // The close callback ends with Unit so it yields Unit rather than the Boolean returned by
    // popBackStack.
    SkillDetailsScreen(
        skill = skill,
        model = uiState.skillsReadModel,
        nodeAppearances = uiState.nodeAppearances,
        onClose = remember(controller) { { controller.popBackStack(); Unit } },
        onAchievementClick = remember(controller) {
            { achievementId: Long ->
                openAchievement(controller, achievementId)
            }
        },
        onCategoryClick = remember(controller) { { categoryId: Long -> controller.openCategory(categoryId) } },
        onBankLuck = remember(model) { model::bankLuckNode },
    )
}

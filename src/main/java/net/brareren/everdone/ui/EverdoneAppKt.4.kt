package net.brareren.everdone.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import net.brareren.everdone.EverdoneUiState
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.ui.screens.LoreScreen

@Composable
private fun AnimatedContentScope.loreRoute(
    model: EverdoneViewModel,
    controller: NavHostController,
    state: State<EverdoneUiState>,
) {
    val uiState = uiStateOf(state)
    // Callbacks are remembered per model or controller, so recompositions reuse the same lambda
    // instances until that key changes.
    LoreScreen(
        state = uiState,
        onAddLarge = remember(model) { model::addLargeAchievement },
        onUpdateLore = remember(model) { model::updateLore },
        onAchievementClick = remember(controller) {
            { achievement: AchievementWithDetails ->
                openAchievement(controller, achievement.id)
            }
        },
        onImportClick = remember(controller) { { controller.openImport() } },
        onNewClick = remember(controller) { { controller.openEditNew() } },
    )
}

private fun NavHostController.openImport() = navigate("import")

/**
 * A new entry opens the edit route with id 0.
 */
private fun NavHostController.openEditNew() = navigate("edit/0")

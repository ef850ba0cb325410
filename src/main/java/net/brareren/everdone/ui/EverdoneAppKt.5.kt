package net.brareren.everdone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.ui.screens.CategoryDetailsScreen

@Composable
fun EverdoneApp(model: EverdoneViewModel, language: String) {
    // Until the flow emits, every screen reads from EMPTY.
    val state by model.state.collectAsState(initial = EverdoneUiState.EMPTY)
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = "card") {
        composable("category/{id}") { entry ->
            val id = entry.arguments?.getString("id")?.toLongOrNull()
            // Unlike the other routes, this screen is still shown when the id is unreadable or
            // unknown, and receives a null category.
            CategoryDetailsScreen(
                category = id?.let { state.skillsReadModel.category(it) },
                nodeAppearances = state.nodeAppearances,
                onBack = navController::popBackStack,
                onOpenSkill = { skillId -> navController.navigate("skill/$skillId") },
                onNavigate = navController::navigate,
                onUpdateAchievement = model::updateAchievement,
            )
        }
    }
}

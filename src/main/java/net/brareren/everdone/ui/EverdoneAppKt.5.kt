package net.brareren.everdone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.ai.ProviderPreset
import net.brareren.everdone.ui.screens.AchievementDetails
import net.brareren.everdone.ui.screens.AchievementEditor

@Composable
fun EverdoneApp(model: EverdoneViewModel, language: String) {
    // Until the flow emits, every screen reads from EMPTY.
    val state by model.state.collectAsState(initial = EverdoneUiState.EMPTY)
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = "card") {
        composable("achievement/{id}") { entry ->
            val id = entry.arguments?.getString("id")?.toLongOrNull()
            val achievement = state.allAchievements.firstOrNull { it.id == id }
            // When the id is unreadable or matches no achievement, as after a delete, this route
            // draws nothing.
            if (achievement != null) {
                AchievementDetails(
                    achievement = achievement,
                    onBack = navController::popBackStack,
                    onEdit = { navController.navigate("edit/${achievement.id}") },
                    onUpdate = model::updateAchievement,
                    onDelete = { model.delete(achievement); navController.popBackStack() },
                )
            }
        }
        // The achievement editor (full page). A missing or unreadable `{id}`
        // argument falls back to `0`.
        composable("edit/{id}") { entry ->
            val id = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
            val editorStatus by model.editorStatus.collectAsState()
            val aiSettings by model.aiSettings.collectAsState()
            val aiHasKey by model.aiHasKey.collectAsState()
            // Keyed on the id, this clears the busy and failed flags once each time the editor
            // opens or switches achievement, so a status left by an earlier edit does not show.
            // Recomposition alone does not rerun it.
            LaunchedEffect(id) { model.resetEditorStatus() }
            // An id with no match, including the fallback 0, gives the editor a null achievement.
            AchievementEditor(
                achievement = state.allAchievements.firstOrNull { it.id == id },
                allAchievements = state.allAchievements,
                onBack = navController::popBackStack,
                onSave = { input -> model.submitAchievement(input) { navController.popBackStack() } },
                onDelete = { achievement -> model.deleteAchievement(achievement) { navController.popBackStack() } },
                busy = editorStatus.busy,
                failed = editorStatus.failed,
                onClearStatus = model::clearEditorStatus,
                aiConfigured = aiSettings.configured(aiHasKey),
                aiSummary = if (aiSettings.preset == ProviderPreset.CUSTOM) {
                    "${aiSettings.preset.label} (${aiSettings.baseUrl})"
                } else {
                    // Only the CUSTOM preset adds its base URL to the summary.
                    aiSettings.preset.label
                },
                aiNeedsConsent = model.aiPrivacyNeeded(),
                onAcceptAiPrivacy = model::acceptAiPrivacy,
                onSuggest = { name -> model.suggestRequest(name, language) },
            )
        }
    }
}

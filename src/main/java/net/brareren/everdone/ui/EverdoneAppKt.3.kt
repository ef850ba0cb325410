package net.brareren.everdone.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.ui.screens.AiSettingsScreen

/**
 * AI settings destination: collects the AI state from the view model and wires the screen's
 * actions to the view model, and its back action to the navigation controller.
 */
@Composable
private fun AnimatedContentScope.aiSettingsDestination(
    model: EverdoneViewModel,
    controller: NavHostController,
) {
    val settings = aiSettingsOf(model.aiSettings.collectAsState())
    val hasKey = aiHasKeyOf(model.aiHasKey.collectAsState())
    val cached = aiModelsOf(model.aiModels.collectAsState())
    val loading = aiModelsBusyOf(model.aiModelsBusy.collectAsState())
    val modelsError = aiModelsErrorOf(model.aiModelsError.collectAsState())
    val connection = aiConnectionOf(model.aiConnection.collectAsState())
    // popBackStack returns a Boolean, so the trailing Unit makes this a () -> Unit. Remembering it
    // per controller hands the screen the same lambda instance on every recomposition.
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    // Bound references are remembered per model, so each callback keeps one instance until the
    // view model changes.
    val onSaveKey = remember(model) { model::saveAiKey }
    val onModel = remember(model) { model::setAiModel }
    val onRefresh = remember(model) { model::refreshAiModels }
    val onDisconnect = remember(model) { model::disconnectAi }
    val onTest = remember(model) { model::testAiConnection }
    AiSettingsScreen(
        settings = settings,
        hasKey = hasKey,
        cachedModels = cached,
        modelsLoading = loading,
        modelsError = modelsError,
        connection = connection,
        onBack = onBack,
        onSaveKey = onSaveKey,
        onChooseModel = onModel,
        onRefreshModels = onRefresh,
        onDisconnect = onDisconnect,
        onTestConnection = onTest,
    )
}

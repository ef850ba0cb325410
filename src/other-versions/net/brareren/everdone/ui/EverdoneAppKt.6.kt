/*
 * Builds the app's navigation graph and hands each screen its state and its view-model callbacks.
 * One UI state is collected from the view model and passed to every route, so all screens render
 * the same snapshot. Screens move between routes through the shared nav controller, passing the
 * level key, achievement id and edit flag in the route path and query. Screen actions go straight
 * to view-model methods. Import and Settings also collect their own extra flows. The import flows
 * pop back only through the completion callbacks they pass to the view model.
 */
package net.brareren.everdone.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.ai.ProviderPreset
import net.brareren.everdone.domain.AchievementDetailsIndex
import net.brareren.everdone.domain.ImportCandidate
import net.brareren.everdone.ui.screens.ImportScreen

@Composable
fun EverdoneApp(model: EverdoneViewModel, startId: Long? = null, onFinish: () -> Unit = {}) {
    // Lifecycle-aware collection, so the UI state stops updating while the host lifecycle is below
    // started. Every route below reads this one value rather than collecting its own copy.
    val state by model.ui.collectAsStateWithLifecycle()
    // The controller is remembered across recompositions, so the back stack survives state
    // changes. Every navigate and popBackStack call in the graph goes through it.
    val controller = rememberNavController()

    // These default transitions apply to every route that does not set its own. Forward entry
    // fades in while growing from 96% scale over 260 ms. Popping fades the old screen out while
    // growing it to 104% over 220 ms, so going back looks like zooming out of the screen.
    NavHost(
        navController = controller,
        startDestination = Routes.LEVELS,
        enterTransition = { fadeIn(animationSpec = tween(260)) + scaleIn(initialScale = 0.96f, animationSpec = tween(260)) },
        exitTransition = { fadeOut(animationSpec = tween(220)) },
        popEnterTransition = { fadeIn(animationSpec = tween(260)) + scaleIn(initialScale = 0.96f, animationSpec = tween(260)) },
        popExitTransition = { fadeOut(animationSpec = tween(220)) + scaleOut(targetScale = 1.04f, animationSpec = tween(220)) }
    ) {
        // This is the start destination. It holds two views of one screen and switches between
        // them without touching the back stack.
        composable(Routes.LEVELS) {
            // The background sits on the Box outside AnimatedContent, so the colour stays solid
            // while the two children cross-fade.
            Box(Modifier.fillMaxSize().background(EverdoneBackground)) {
                // Flipping state.show.collapsed swaps the content. The new view fades in over 260
                // ms while the old one fades out over 180 ms, so the outgoing view is gone before
                // the incoming one is fully shown.
                AnimatedContent(
                    targetState = state.show.collapsed,
                    transitionSpec = { fadeIn(animationSpec = tween(260)) togetherWith fadeOut(animationSpec = tween(180)) },
                    contentAlignment = Alignment.Center,
                    label = "homeToggle"
                ) { collapsed ->
                    if (collapsed) {
                        // This receives the first mission whose status is ACTIVE, or null when
                        // none is. Tapping it calls toggleShow, the same call the hero click makes
                        // below, so the two views toggle back and forth.
                        EvDollHerEntry(
                            activeMission = state.missions.firstOrNull { it.status == MissionStatus.ACTIVE },
                            onTap = model::toggleShow
                        )
                    } else {
                        // A level click pushes achievements/<level key>. Settings pushes its own
                        // route. Both stay on the back stack, so onBack there returns here.
                        LevelsScreen(
                            state = state,
                            onLevelClick = { controller.navigate("achievements/$it") },
                            onHeroClick = model::toggleShow,
                            onSettingsClick = { controller.navigate(Routes.SETTINGS) }
                        )
                    }
                }
            }
        }
        // The level key is a required path segment. If the argument is absent, orEmpty turns it
        // into an empty string instead of null.
        composable(
            "achievements/{${Routes.LEVEL_KEY}}",
            arguments = listOf(navArgument(Routes.LEVEL_KEY) { type = NavType.StringType })
        ) { entry ->
            val levelKey = entry.arguments?.getString(Routes.LEVEL_KEY).orEmpty()
            // Opening an achievement passes edit=false and adding one passes the literal id new
            // with edit=true. Both carry the current level key into the detail route.
            AchievementsScreen(
                state = state,
                levelKey = levelKey,
                onBack = { controller.popBackStack() },
                onAchievementClick = { controller.navigate("achievement/$it/$levelKey?edit=false") },
                onAddClick = { controller.navigate("achievement/new/$levelKey?edit=true") },
                onToggleTodo = model::toggleTodoStatus,
                onTwitterUrlChange = model::updateActiveTwitterUrl,
                onTwitterConnect = model::openTwitterSearch,
                onTwitterDraft = model::prefillDraftFromActiveTwitter,
                onShuffle = model::runSurprise,
                onQueueDismiss = model::dismissSurpriseCard,
                onQueueBack = model::queuePrev,
                onQueueAdvance = model::queueNext,
                onQueueMarkDone = model::markQueueCardDone,
                onQueueSchedule = model::scheduleQueueCard,
                onQueueShuffle = model::nudgeSurprise,
                onQueueShareImage = model::shareQueueCardAsImage,
                onDraftRestored = model::dismissDraftRestored,
                onToggleShow = model::toggleShow
            )
        }
        // The id and level key are path segments. The edit flag is an optional query parameter, so
        // the URL achievement/7/work resolves with edit taken from its default.
        composable(
            "achievement/{${Routes.ACHIEVEMENT_ID}}/{${Routes.LEVEL_KEY}}?edit={${Routes.EDIT_MODE}}",
            arguments = listOf(
                navArgument(Routes.ACHIEVEMENT_ID) { type = NavType.StringType },
                navArgument(Routes.LEVEL_KEY) { type = NavType.StringType },
                navArgument(Routes.EDIT_MODE) {
                    // BoolType means the query text is parsed into a boolean. Because of that,
                    // edit=true in the route string arrives as a real boolean argument.
                    type = NavType.BoolType
                    // A default lets the query be omitted. Without it the edit argument could not
                    // be left out of the URL.
                    defaultValue = false
                }
            )
        ) { entry ->
            val achievementId = entry.arguments?.getString(Routes.ACHIEVEMENT_ID).orEmpty()
            // An empty level key reaches the screen as an empty string, never as null.
            val levelKey = entry.arguments?.getString(Routes.LEVEL_KEY).orEmpty()
            // The elvis branch only matters when the arguments bundle itself is null. Otherwise
            // the declared default already yields false.
            val editMode = entry.arguments?.getBoolean(Routes.EDIT_MODE) ?: false
            // This screen handles both viewing and editing. initialEditing only sets its starting
            // mode, and save and save-copy call separate view-model methods.
            ViewAchievementScreen(
                state = state,
                achievementId = achievementId,
                initialEditing = editMode,
                levelKey = levelKey,
                onBack = { controller.popBackStack() },
                onPickImage = { model.pickImageFiles(allowMultiple = true) },
                onPostpone = { model.postponeSelected(it) },
                onDelete = model::deleteSelected,
                onLinkTodo = { achievementId, title, dueDate -> model.linkTodo(achievementId, title, dueDate) },
                onToggleTodo = model::toggleTodoStatus,
                onRemoveImage = model::removeDraftImage,
                onRemovePendingImage = model::removePendingImage,
                onTwitterToggleSelection = model::toggleTwitterSelection,
                onTwitterUpdateText = model::updateTweetSearchText,
                onTwitterInsertSelection = model::insertSelectedTwitter,
                onTwitterSelectAll = model::selectAllTwitter,
                onTwitterDeselectAll = model::deselectAllTwitter,
                onTwitterSelectIds = model::selectTwitterIds,
                onTwitterSearch = model::setTweetSearchLinks,
                onTwitterLoadMore = model::loadMoreTwitterResults,
                onTwitterSkipExisting = model::onTwitterExistingSkipped,
                onOpenUrl = { model.openExternalUrl(it) },
                onSave = model::saveDraft,
                onSaveCopy = model::saveDraftAsNew
            )
        }
        // This route narrows its own exit to a 120 ms fade and its pop-enter to a 250 ms fade with
        // no scale. Those override the graph defaults for this destination only.
        composable(
            "import/{${Routes.LEVEL_KEY}}",
            arguments = listOf(navArgument(Routes.LEVEL_KEY) { type = NavType.StringType }),
            exitTransition = { fadeOut(animationSpec = tween(120)) },
            popEnterTransition = { fadeIn(animationSpec = tween(250)) }
        ) { entry ->
            val levelKey = entry.arguments?.getString(Routes.LEVEL_KEY).orEmpty()
            // These five flows are collected with collectAsState only while this route is
            // composed. They keep updating regardless of lifecycle, unlike the ui state above.
            val importStatus by model.importStatus.collectAsState()
            val aiSettings by model.aiSettings.collectAsState()
            val aiKeyPresent by model.aiHasKey.collectAsState()
            val taxonomyCategories by model.taxonomyCategories.collectAsState()
            val taxonomySkills by model.taxonomySkills.collectAsState()
            // The Unit key runs this once each time the destination enters composition. It does
            // not run again on recomposition.
            LaunchedEffect(Unit) { model.refreshImportAvailability() }
            // Each category becomes the full path of names from pathOf joined with " / ". For
            // example, a category under Work named Backend shows as "Work / Backend".
            ImportScreen(
                onBack = { controller.popBackStack() },
                categoryPaths = taxonomyCategories.map { cat ->
                    AchievementDetailsIndex.pathOf(taxonomyCategories, cat.id).joinToString(" / ") { it.name }
                },
                skillNames = taxonomySkills.map { it.name },
                existingCandidates = state.allAchievements.map {
                    // Existing achievements are reduced to title, date and category path before
                    // being handed to the screen. This is the same data that onAiDraft later
                    // passes back to the view model as existing.
                    ImportCandidate(it.title, it.achievement.date, it.categoryPathString)
                },
                busy = importStatus.busy,
                failed = importStatus.failed,
                aiConfigured = aiSettings.configured(aiKeyPresent),
                aiProviderLabel = when (aiSettings.preset) {
                    // Only the CUSTOM preset adds its base URL in parentheses, such as "Custom
                    // (host)". Every other preset shows just its label.
                    ProviderPreset.CUSTOM -> "${aiSettings.preset.label} (${aiSettings.baseUrl})"
                    else -> aiSettings.preset.label
                },
                aiPrivacyNeeded = model.aiBulkPrivacyNeeded(),
                onAcceptAiPrivacy = model::acceptAiPrivacy,
                onAiDraft = { notes, existing -> model.draftAchievementsWithAi(notes, levelKey, existing) },
                onAiImport = { selected -> model.importAiDrafts(selected) { controller.popBackStack() } },
                onImport = { selected -> model.importDrafts(selected) { controller.popBackStack() } }
            )
        }
        // Settings collects importStatus itself and passes it with the shared state, so import
        // progress shown here updates as the flow changes.
        composable(Routes.SETTINGS) {
            // The status is collected fresh on this route. Import and Settings each hold their own
            // subscription to the same flow.
            val importStatus by model.importStatus.collectAsState()
            // Export and import actions call the view model directly and stay on this screen. Only
            // Connect navigates, pushing the Connect route.
            SettingsScreen(
                state = state,
                onBack = { controller.popBackStack() },
                importStatus = importStatus,
                onConnect = { controller.navigate(Routes.CONNECT) },
                onExportHook = { model.exportHookAchievements() },
                onExportSelected = { achievements, includeAssets ->
                    model.exportAchievements(achievements, includeAssets = includeAssets)
                },
                onExportMetadata = { model.exportMetadata() },
                onImportFiles = { model.importExportFiles() },
                onImportEverhour = { value -> model.importEverhourData(value) },
                onClearImportStatus = model::clearImportStatus,
                onAiPrivacyNotice = model::dismissAiPrivacyNotice,
                onSaveAiSettings = model::saveAiSettings,
                onDeleteAiKey = model::deleteAiKey,
                onOpenUrl = { model.openExternalUrl(it) },
                onPickImage = { model.pickImageFiles() }
            )
        }
        // Reached only from Settings, so its onBack pops back to Settings.
        composable(Routes.CONNECT) {
            // Every action except onBack goes straight to a view-model method. Changes made here
            // show up through the shared state, not through navigation.
            ConnectScreen(
                state = state,
                onBack = { controller.popBackStack() },
                onConnect = model::connectNotion,
                onSaveNotionSync = model::saveNotionSync,
                onSaveWorkspace = model::saveWorkspace,
                onSaveGithubSync = model::saveGithubSync,
                onLinkProvider = model::linkProvider,
                onUnlinkCurrentWorkspace = model::unlinkCurrentWorkspace,
                onUnlinkProvider = model::unlinkProvider,
                onSwitchWorkspace = model::switchWorkspace
            )
        }
    }
}

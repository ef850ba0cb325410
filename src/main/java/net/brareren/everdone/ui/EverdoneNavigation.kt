/*
 * Turns the string routes into screens and wires each screen's callbacks to the view model or the
 * navigation controller. The host starts at "splash", which hands off to "gate". Every screen
 * reads the shared EverdoneUiState through State.value inside its own composable, so it recomposes
 * when that state changes. Routes carrying "{id}" parse it with toLongOrNull, so a missing or
 * non-numeric id becomes null, or 0 in the editor. Most callbacks are wrapped in remember, keyed
 * on the controller or model they capture, so screens get the same lambda instances across
 * recompositions.
 */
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import net.brareren.everdone.EverdoneUiState
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.ai.ProviderPreset
import net.brareren.everdone.domain.AchievementDetailsIndex
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.domain.ImportCandidate
import net.brareren.everdone.ui.screens.AchievementDetails
import net.brareren.everdone.ui.screens.AchievementEditor
import net.brareren.everdone.ui.screens.AiSettingsScreen
import net.brareren.everdone.ui.screens.BackupScreen
import net.brareren.everdone.ui.screens.CategoryDetailsScreen
import net.brareren.everdone.ui.screens.EverdoneSplash
import net.brareren.everdone.ui.screens.ImportScreen
import net.brareren.everdone.ui.screens.LoreScreen
import net.brareren.everdone.ui.screens.NotificationSettingsScreen
import net.brareren.everdone.ui.screens.ProfileEditor
import net.brareren.everdone.ui.screens.SettingsScreen
import net.brareren.everdone.ui.screens.SkillDetailsScreen
import net.brareren.everdone.ui.screens.SkillsScreen
import net.brareren.everdone.ui.screens.TaxonomyManagementScreen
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
    // withIndex supplies each item's position so the extra add item can be placed after index 1.
    // With fewer than two destinations that index is never reached and no add item is shown.
    for ((index, destination) in destinations.withIndex()) {
        // The highlight compares selectedDestination(route) against the item's route, not the raw
        // current route, so the mapping in selectedDestination decides which tab lights up.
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
                    // Tapping the tab that is already on top does not push a second copy of its
                    // destination.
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
            // The add item is never shown as selected and has no label or content description. Its
            // "edit/0" route reaches editDestination with id 0, the same route used by openEditNew
            // and navigateToEdit.
            NavigationBarItem(
                selected = false,
                onClick = { controller.navigate("edit/0") },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) }
            )
        }
    }
}

/**
 * Hosts every screen of the app. The caller supplies the controller, the UI state as a State, the
 * view model, a language tag passed on to the editor and import AI actions, and the scaffold
 * padding.
 */
@Composable
fun everdoneAppContent(
    controller: NavHostController,
    state: State<EverdoneUiState>,
    model: EverdoneViewModel,
    languageTag: String,
    padding: PaddingValues
) {
    // consumeWindowInsets marks the padded insets as used, so screens inside the host do not pad
    // for the same system bars a second time.
    val modifier = Modifier.padding(padding).consumeWindowInsets(padding)
    // "splash" is the start destination. It is the first entry on the back stack until the splash
    // callback navigates away.
    NavHost(controller, "splash", modifier) {
        composable("splash") {
            EverdoneSplash({
                // The splash screen calls this when it is done; the navigation to "gate" is built
                // with popUpToSplash applied to its options.
                controller.navigate("gate") { popUpToSplash() }
            })
        }
        // The startup, onboarding and profile screens receive the back stack entry "it" along with
        // the controller and state.
        composable("gate") { StartupContent(controller, state, it) }
        composable("onboarding") { OnboardingContent(model, controller, it) }
        composable("profile") { ProfileContent(model, controller, state, it) }
        // settingsDestination returns a composable lambda with an AnimatedContentScope receiver,
        // so it is invoked with this scope and the entry.
        composable("settings") { settingsDestination(controller, model)(this, it) }
        composable("settings/taxonomy") { taxonomyDestination(model, controller, state)(this, it) }
        // These destinations take no route arguments, so they are called without the entry.
        composable("settings/ai") { aiSettingsDestination(model, controller) }
        composable("notifications") { notificationSettingsDestination(controller) }
        composable("profile/edit") { profileEditorDestination(model, state, controller) }
        composable("backup") { backupDestination(model, controller) }
        // The "everdone" route shows the lore screen.
        composable("everdone") { loreRoute(model, controller, state) }
        composable("timeline") { timelineRoute(controller, state) }
        // Without an entry, skillsRoute gets a null focusId.
        composable("skills") { skillsRoute(controller, state) }
        // Here the entry is passed, so the "{id}" segment becomes the focused category. A
        // non-numeric id leaves the focus null.
        composable("skills/focus/{id}") { skillsRoute(controller, state, it) }
        composable("skill/{id}") { skillDetailsRoute(controller, model, state, it) }
        // An unparsable id gives a null id, and CategoryDetailsScreen then receives a null
        // category.
        composable("category/{id}") { entry ->
            val id = entry.arguments?.getString("id")?.toLongOrNull()
            CategoryDetailsScreen(
                category = id?.let { state.value.skillsReadModel.category(it) },
                nodeAppearances = state.value.nodeAppearances,
                onBack = remember(controller) { PopBackStackRef(controller) },
                onOpenSkill = { skillId -> controller.navigate("skill/$skillId") },
                onOpenAchievement = remember(controller) { OpenAchievementRef(controller) },
                // Favourites are toggled on the loaded achievement, so its details go along.
                onUpdateAchievement = { achievement ->
                    state.value.allAchievements.firstOrNull { it.id == achievement.id }?.let(model::toggleFavorite)
                },
                onSaveAppearance = remember(model) { SaveNodeAppearanceRef(model) },
            )
        }
        // Achievement details and the editor parse their own "{id}" from the entry.
        composable("achievement/{id}") { achievementDestination(controller, model, state, it) }
        composable("edit/{id}") { editDestination(model, controller, languageTag, state, it) }
        // The import screen gets the language tag for its AI analysis action.
        composable("import") { importDestination(model, controller, languageTag, state) }
    }
}

@Composable
private fun AnimatedContentScope.loreRoute(
    model: EverdoneViewModel,
    controller: NavHostController,
    state: State<EverdoneUiState>,
) {
    // Reading state.value here subscribes this destination, so any change to the UI state
    // recomposes the lore screen.
    val uiState = state.value
    LoreScreen(
        state = uiState,
        onSearch = remember(model) { SearchQueryRef(model) },
        onFavoritesOnly = remember(model) { FavoritesOnlyRef(model) },
        onToggleFavorite = remember(model) { ToggleFavoriteRef(model) },
        onAchievementClick = remember(controller) {
            { achievement: AchievementWithDetails ->
                openAchievement(controller, achievement.id)
            }
        },
        onImportClick = remember(controller) { { controller.openImport() } },
        onNewClick = remember(controller) { { controller.openEditNew() } },
    )
}

/**
 * This is the same route as navigateToImport.
 */
private fun NavHostController.openImport() = navigate("import")

/**
 * This is the same new-achievement route as the add item and navigateToEdit.
 */
private fun NavHostController.openEditNew() = navigate("edit/0")

@Composable
private fun AnimatedContentScope.achievementDestination(
    controller: NavHostController,
    model: EverdoneViewModel,
    state: State<EverdoneUiState>,
    entry: NavBackStackEntry,
) {
    // The id is parsed as a Long; "achievement/abc" gives null, and no achievement has a null id.
    val id = entry.arguments?.getString("id")?.toLongOrNull()
    // The achievement is looked up in the already loaded list, so details only show for
    // achievements present in allAchievements.
    val achievement = state.value.allAchievements.firstOrNull { it.id == id }
    // When no achievement matches, the destination renders nothing and stays on the back stack
    // until the user goes back.
    if (achievement != null) {
        // Delete calls model.delete and pops the back stack in the same click, without waiting for
        // a completion callback.
        AchievementDetails(
            achievement = achievement,
            onBack = remember(controller) { PopBackStackRef(controller) },
            onEdit = { controller.navigate("edit/${achievement.id}") },
            onToggleFavorite = remember(model) { ToggleFavoriteRef(model) },
            onDelete = { model.delete(achievement); controller.popBackStack() },
        )
    }
}

// The achievement editor (full page). A missing or unreadable `{id}`
// argument falls back to `0`.
@Composable
private fun AnimatedContentScope.editDestination(
    model: EverdoneViewModel,
    controller: NavHostController,
    language: String,
    state: State<EverdoneUiState>,
    entry: NavBackStackEntry,
) {
    val id = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
    // These three flows are collected here so that editor status and AI availability updates
    // recompose the editor.
    val editorStatus by model.editorStatus.collectAsState()
    val aiSettings by model.aiSettings.collectAsState()
    val aiHasKey by model.aiHasKey.collectAsState()
    // The effect is keyed on id, so a stale editor error is cleared on entry and again whenever
    // this entry's id changes.
    LaunchedEffect(id, block = ClearEditorErrorAction(model))
    // On delete, popping "achievement/{id}" inclusively also removes the details screen of the
    // deleted achievement when it is on the stack. If it is not on the stack, popBackStack returns
    // false and nothing is popped.
    AchievementEditor(
        achievement = state.value.allAchievements.firstOrNull { it.id == id },
        allAchievements = state.value.allAchievements,
        onBack = remember(controller) { PopBackStackRef(controller) },
        onSave = { input -> model.submitAchievement(input) { controller.popBackStack() } },
        onDelete = { achievement -> model.deleteAchievement(achievement) { controller.popBackStack("achievement/{id}", inclusive = true) } },
        busy = editorStatus.busy,
        failed = editorStatus.failed,
        onClearStatus = model::clearEditorError,
        onDiscardPhoto = remember(model) { DiscardPhotoAction(model)::invoke },
        aiConfigured = aiSettings.configured(aiHasKey),
        aiSummary = if (aiSettings.preset == ProviderPreset.CUSTOM) {
            "${aiSettings.preset.label} (${aiSettings.baseUrl})"
        } else {
            // For any preset other than CUSTOM, only its label is shown. For CUSTOM the summary
            // also appends the base URL in parentheses, for example "label (url)".
            aiSettings.preset.label
        },
        aiNeedsConsent = model.aiPrivacyNeeded(),
        onAcceptAiPrivacy = remember(model) { ConfirmAiPrivacyRef(model) },
        onSuggest = remember(model, language) { SuggestAchievementAction(model, language) },
    )
}

/**
 * The state is passed as a State and read inside the composable, so a change to it recomposes this
 * destination. The callbacks are the view model's taxonomy operations: a rename returns the
 * clashing skill or direction, or null once renamed.
 */
internal fun taxonomyDestination(
    model: EverdoneViewModel,
    controller: NavHostController,
    state: State<EverdoneUiState>,
): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { _ ->
    val skills by model.taxonomySkills.collectAsState()
    val categories by model.taxonomyCategories.collectAsState()
    val uiState = state.value
    val onBackClick = remember(controller) { { controller.popBackStack(); Unit } }
    val onSaveSkill = remember(model) { RenameTaxonomySkillAction(model)::invoke }
    val onMergeSkills = remember(model) { MergeTaxonomySkillsAction(model)::invoke }
    val onDeleteSkill = remember(model) { DeleteTaxonomySkillAction(model)::invoke }
    val onSaveCategory = remember(model) { RenameTaxonomyCategoryAction(model)::invoke }
    val onDeleteCategory = remember(model) { DeleteTaxonomyCategoryAction(model)::invoke }
    TaxonomyManagementScreen(skills, categories, uiState.skillsReadModel, onBackClick, onSaveSkill, onMergeSkills, onDeleteSkill, onSaveCategory, onDeleteCategory)
}

/**
 * AI settings destination: collects the AI state from the view model and wires the screen's
 * actions to the view model, and its back action to the navigation controller.
 */
@Composable
private fun AnimatedContentScope.aiSettingsDestination(
    model: EverdoneViewModel,
    controller: NavHostController,
) {
    // Each flow is collected and its current value read during composition, so a change to any of
    // them recomposes the screen.
    val settings = model.aiSettings.collectAsState().value
    val hasKey = model.aiHasKey.collectAsState().value
    val cached = model.aiModels.collectAsState().value
    val loading = model.aiModelsBusy.collectAsState().value
    val modelsError = model.aiModelsError.collectAsState().value
    val connection = model.aiConnection.collectAsState().value
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onSettings = remember(model) { UpdateAiSettingsAction(model)::invoke }
    val onSaveKey = remember(model) { model::saveAiKey }
    // The click reads model.aiSettings.value at that moment instead of the captured settings, so
    // the new modelId is applied to the latest settings.
    val onModel = remember(model) { { id: String -> model.updateAiSettings(model.aiSettings.value.copy(modelId = id)) } }
    val onRefresh = remember(model) { LoadAiModelsAction(model)::invoke }
    val onDisconnect = remember(model) { DeleteAiKeyAction(model)::invoke }
    // These are method references bound to the remembered model, so they stay stable while model
    // is unchanged.
    val onTest = remember(model) { model::testAiConnection }
    AiSettingsScreen(
        settings = settings,
        hasKey = hasKey,
        cachedModels = cached,
        modelsLoading = loading,
        modelsError = modelsError,
        connection = connection,
        onBack = onBack,
        onSettingsChange = onSettings,
        onSaveKey = onSaveKey,
        onChooseModel = onModel,
        onRefreshModels = onRefresh,
        onDisconnect = onDisconnect,
        onTestConnection = onTest,
    )
}

/**
 * These top-level helpers navigate to the same routes as the private extensions, for callers
 * outside this file.
 */
fun navigateToEdit(controller: NavHostController) { controller.navigate("edit/0") }
fun navigateToImport(controller: NavHostController) { controller.navigate("import") }
fun onAchievementClick(controller: NavHostController, achievement: AchievementWithDetails) { openAchievement(controller, achievement.id) }
fun navigateToSkillFocus(controller: NavHostController, skillId: Long) = controller.navigate("skills/focus/$skillId")
fun navigateToTimeline(controller: NavHostController) { controller.navigate("timeline") }
/**
 * This passes the old and new photo values straight to the view model; either value may be null.
 */
fun onProfilePhotoChanged(model: EverdoneViewModel, original: String?, replacement: String?) { model.updateProfilePhoto(original, replacement) }
/**
 * launchSingleTop prevents a second settings entry when settings is already on top.
 */
fun navigateToSettings(controller: NavHostController) { controller.navigate("settings") { launchSingleTop = true } }

/**
 * Backup destination: its back action pops the back stack, and its profile shortcut
 * navigates to the profile screen, popping up to the graph's start.
 */
@Composable
private fun AnimatedContentScope.backupDestination(
    model: EverdoneViewModel,
    controller: NavHostController,
) {
    // The trailing Unit makes the lambda return Unit instead of the Boolean from popBackStack.
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onOpenProfile = remember(controller) {
        {
            controller.navigate("profile") {
                // Popping up to the graph's own id removes every destination entry below profile,
                // so back from profile leaves the screen stack.
                popUpTo(controller.graph.id)
                launchSingleTop = true
            }
        }
    }
    // onRestored uses this profile navigation, so it is the path taken after a restore.
    BackupScreen(
        vm = model,
        onBack = onBack,
        onRestored = onOpenProfile,
    )
}

/**
 * Import destination: the local and AI bulk import. Existing achievements feed the duplicate
 * hints, the stored taxonomy the pickers; saving pops the back stack once done.
 */
@Composable
private fun AnimatedContentScope.importDestination(
    model: EverdoneViewModel,
    controller: NavHostController,
    languageTag: String,
    state: State<EverdoneUiState>,
) {
    val importStatus by model.importStatus.collectAsState()
    val aiSettings by model.aiSettings.collectAsState()
    val aiKeyPresent by model.aiHasKey.collectAsState()
    val taxonomyCategories by model.taxonomyCategories.collectAsState()
    // The taxonomy flows feed both the category path strings and the skill name list below.
    val taxonomySkills by model.taxonomySkills.collectAsState()
    // Keyed on Unit, so an earlier save failure is cleared once each time this destination enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit, block = ClearImportErrorAction(model))
    // Back pops the stack directly, without waiting on any import in progress.
    ImportScreen(
        onBack = { controller.popBackStack() },
        categoryPaths = taxonomyCategories.map { cat ->
            AchievementDetailsIndex.pathOf(taxonomyCategories, cat.id).joinToString(" / ") { it.name }
        },
        skillNames = taxonomySkills.map { it.name },
        existingCandidates = state.value.allAchievements.map {
            // Each existing achievement is reduced to its title, date and category path string.
            ImportCandidate(it.title, it.achievement.date, it.categoryPathString)
        },
        busy = importStatus.busy,
        failed = importStatus.failed,
        aiConfigured = aiSettings.configured(aiKeyPresent),
        aiProviderLabel = when (aiSettings.preset) {
            // This uses the same labelling rule as the editor summary: CUSTOM adds its base URL in
            // parentheses.
            ProviderPreset.CUSTOM -> "${aiSettings.preset.label} (${aiSettings.baseUrl})"
            else -> aiSettings.preset.label
        },
        aiPrivacyNeeded = model.aiBulkPrivacyNeeded(),
        onAcceptAiPrivacy = remember(model) { ConfirmAiBulkPrivacyRef(model) },
        onAiAnalyze = remember(model, languageTag) { AnalyzeAiStoryAction(model, languageTag)::invoke },
        onAiImport = { selected -> model.importAiDrafts(selected) { controller.popBackStack() } },
        onImport = { selected -> model.importDrafts(selected) { controller.popBackStack() } },
    )
}

/**
 * These private helpers build the skill and category detail routes from a numeric id.
 */
private fun NavHostController.openSkill(skillId: Long) = navigate("skill/$skillId")

private fun NavHostController.openCategory(categoryId: Long) = navigate("category/$categoryId")

@Composable
private fun AnimatedContentScope.timelineRoute(
    controller: NavHostController,
    state: State<EverdoneUiState>,
) {
    // The timeline reads the full achievement list from the state snapshot taken in this
    // composition.
    val uiState = state.value
    // The add action goes through navigateToEdit, so it opens "edit/0" like the bottom bar item.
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
    // The state is read once here, and each SkillsScreen argument is taken from that snapshot.
    val uiState = state.value
    // If no profile exists, the profile name falls back to an empty string.
    SkillsScreen(
        profileName = uiState.profile?.name.orEmpty(),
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

/**
 * Shows one skill from the skills read model. Achievement, category and appearance actions use the
 * same remembered references as the category route.
 */
@Composable
private fun AnimatedContentScope.skillDetailsRoute(
    controller: NavHostController,
    model: EverdoneViewModel,
    state: State<EverdoneUiState>,
    entry: NavBackStackEntry,
) {
    val uiState = state.value
    // A missing or non-numeric id gives null, which also makes the skill null.
    val skillId: Long? = entry.arguments?.getString("id")?.toLongOrNull()
    // The skill is resolved from the read model, and a null result is handed to SkillDetailsScreen
    // as is.
    val skill = skillId?.let { uiState.skillsReadModel.skill(id = it) }
    SkillDetailsScreen(
        skill = skill,
        model = uiState.skillsReadModel,
        nodeAppearances = uiState.nodeAppearances,
        onClose = remember(controller) { PopBackStackRef(controller) },
        onAchievementClick = remember(controller) { OpenAchievementRef(controller) },
        onCategoryClick = remember(controller) { { categoryId: Long -> controller.openCategory(categoryId) } },
        onSaveAppearance = remember(model) { SaveNodeAppearanceRef(model) },
    )
}

/**
 * Each callback is remembered against the controller or model it captures, so it keeps the same
 * instance across recompositions and SettingsScreen is not handed new lambdas each time.
 */
internal fun settingsDestination(controller: NavHostController, model: EverdoneViewModel): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { _ ->
    val onBackClick = remember(controller) { { controller.popBackStack(); Unit } }
    val onProfileEditClick = remember(controller) { { controller.navigate("profile/edit") { launchSingleTop = true } } }
    val onNotificationsClick = remember(controller) { { controller.navigate("notifications") } }
    val onAiSettingsClick = remember(controller) { { controller.navigate("settings/ai") } }
    val onTaxonomyClick = remember(controller) { { controller.navigate("settings/taxonomy") } }
    val onSeedDebugData = remember(model) { { name: String, about: String, titles: List<String> -> model.seedDebugData(name, about, titles); Unit } }
    SettingsScreen(onBackClick, onProfileEditClick, onNotificationsClick, onAiSettingsClick, onTaxonomyClick, onSeedDebugData)
}

/**
 * Notification settings destination; its back action pops the back stack.
 */
@Composable
private fun AnimatedContentScope.notificationSettingsDestination(
    controller: NavHostController,
) {
    // The back lambda ends in Unit so its type is () -> Unit.
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    NotificationSettingsScreen(
        onBack = onBack,
    )
}

/**
 * Profile editor destination: shows an editor for the current profile, if there is one.
 * Saving updates the profile details and pops the back stack once done.
 */
@Composable
private fun AnimatedContentScope.profileEditorDestination(
    model: EverdoneViewModel,
    uiState: State<EverdoneUiState>,
    controller: NavHostController,
) {
    // The status is kept as a State and read through .value where it is used, so busy and failed
    // changes recompose the editor.
    val status = model.profileEditorStatus.collectAsState()
    // Keyed on Unit, so a failure left from an earlier visit is cleared once when the destination
    // enters composition, not on every recomposition.
    LaunchedEffect(Unit) { ClearProfileEditorErrorAction(model)(this) }
    // Without a profile, nothing is rendered and the entry stays until the user goes back.
    uiState.value.profile?.let { profile ->
        val onBack = remember(controller) { { controller.popBackStack(); Unit } }
        // The save lambda captures both model and controller, so it is remembered against both.
        val onSave = remember(model, controller) {
            { name: String, description: String ->
                model.updateProfileDetails(name, description) {
                    // The pop runs in the completion callback passed to updateProfileDetails, so
                    // it happens only if the model invokes that callback.
                    controller.popBackStack()
                }
            }
        }
        // Busy and failed come from the collected status, so the editor can show progress and
        // errors while the save is pending.
        ProfileEditor(
            profile = profile,
            onBack = onBack,
            onSave = onSave,
            busy = status.value.busy,
            failed = status.value.failed,
        )
    }
}

/*
 * Holds the whole import flow in one composable's state and switches between a source page and a
 * preview page of drafts. Building reads the typed text either through the local analysis or
 * through the onAiAnalyze callback, and fills one of two separate draft lists. ImportPreview,
 * AiImportCard and AddSkillDialog edit those lists through the shared MutableState objects or
 * through onChange transforms, so edits outlive a trip back to the source page. The first AI build
 * waits for the privacy answer, and any later build waits for the user to agree to replace the
 * previous preview. Saving hands the whole list of the current mode to the caller.
 */
package net.brareren.everdone.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.brareren.everdone.R
import net.brareren.everdone.ai.AiErrorKind
import net.brareren.everdone.ai.AiFailure
import net.brareren.everdone.ai.AiProgressObserver
import net.brareren.everdone.ai.BULK_STORY_MAX_CHARS
import net.brareren.everdone.ai.BulkImportDraft
import net.brareren.everdone.ai.BulkSkillDraft
import net.brareren.everdone.ai.SuggestionResult
import net.brareren.everdone.ai.toBulkDraft
import net.brareren.everdone.domain.ImportCandidate
import net.brareren.everdone.domain.ImportDraft
import net.brareren.everdone.domain.ImportDuplicateDetector
import net.brareren.everdone.domain.ImportDuplicateHint

/**
 * Bulk import: the user writes or pastes a story, which becomes drafts on this device (one per
 * line) or through the AI provider; the drafts are reviewed, edited and saved together.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportScreen(
    onBack: () -> Unit,
    categoryPaths: List<String>,
    skillNames: List<String>,
    existingCandidates: List<ImportCandidate>,
    busy: Boolean,
    failed: Boolean,
    aiConfigured: Boolean,
    aiProviderLabel: String,
    aiPrivacyNeeded: Boolean,
    onAcceptAiPrivacy: () -> Unit,
    onAiAnalyze: suspend (text: String, referenceLocalDate: String) -> Result<SuggestionResult>,
    onAiImport: (List<BulkImportDraft>) -> Unit,
    onImport: (List<ImportDraft>) -> Unit,
) {
    // Text and mode use rememberSaveable, but the previews, dialogs and progress flags below use
    // plain remember, so only the former survive what rememberSaveable survives, such as a
    // configuration change.
    val scope = rememberCoroutineScope()
    var text by rememberSaveable { mutableStateOf("") }
    var aiMode by rememberSaveable { mutableStateOf(false) }
    // The mode of the preview last built (null: none yet), and whether it is the page shown.
    var previewAi by remember { mutableStateOf<Boolean?>(null) }
    var showPreview by remember { mutableStateOf(false) }
    // Local and AI drafts live in separate lists, so building in one mode leaves the other mode's
    // drafts untouched.
    val drafts = remember { mutableStateOf(emptyList<ImportDraft>()) }
    val aiDrafts = remember { mutableStateOf(emptyList<BulkImportDraft>()) }
    // Index into aiDrafts of the card whose date is being picked; null means no picker is open.
    val datePickerIndex = remember { mutableStateOf<Int?>(null) }
    // The privacy answer is remembered here too, since aiPrivacyNeeded is read once per composition.
    var privacyAccepted by remember { mutableStateOf(false) }
    // askPrivacy and askRebuild each show one of the two dialogs below while true.
    var askPrivacy by remember { mutableStateOf(false) }
    var askRebuild by remember { mutableStateOf(false) }
    // analyzing covers the whole AI request, and checking turns true part way through it, which
    // changes the progress message.
    var analyzing by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    var aiError by remember { mutableStateOf<AiErrorKind?>(null) }
    // The limit applies only in AI mode, so switching to local mode clears both the error state
    // and the disabled preview button for the same long text.
    val tooLong = aiMode && text.length > BULK_STORY_MAX_CHARS

    // Replaces the local drafts and opens the preview as a local one; it never asks for AI
    // privacy.
    fun buildLocal() = scope.launch {
        drafts.value = analyzeProposed(text)
        previewAi = false
        showPreview = true
    }

    // The flags are reset before the request starts, so a retry clears the last error and the
    // "checking" message.
    fun buildAi() {
        analyzing = true; checking = false; aiError = null
        scope.launch {
            // The engine reports "checking the answer" to the observer in the request's context.
            val result = withContext(AiProgressObserver { checking = true }) { analyzeAi(text, onAiAnalyze) }
            // analyzing is cleared before the result is read, on success and on failure alike.
            analyzing = false
            result.onSuccess {
                // Each achievement in the answer becomes one editable draft, and the preview is
                // marked as AI.
                aiDrafts.value = it.achievements.map { suggestion -> suggestion.toBulkDraft() }
                previewAi = true
                showPreview = true
            }.onFailure { aiError = (it as? AiFailure)?.kind ?: AiErrorKind.ProviderError }
        }
    }

    // Local mode builds at once, AI mode first asks for privacy while the provider needs it and no
    // answer was given on this screen, and otherwise AI mode builds.
    fun build() {
        if (!aiMode) buildLocal()
        else if (aiPrivacyNeeded && !privacyAccepted) askPrivacy = true
        else buildAi()
    }

    // Back closes only the preview page and keeps its drafts; on the source page, or while saving,
    // this handler is off and the press is not handled here.
    BackHandler(enabled = showPreview && !busy) { showPreview = false }

    if (askPrivacy) {
        // Continue records the answer both here and through onAcceptAiPrivacy, then calls buildAi
        // directly, since build would only reach the same branch.
        AlertDialog(
            onDismissRequest = { askPrivacy = false },
            title = ComposableSingletonsImportScreen.aiBulkPrivacyTitle,
            text = { Text(stringResource(R.string.ai_bulk_privacy_message) + "\n\n" + aiProviderLabel) },
            confirmButton = {
                TextButton(
                    onClick = { askPrivacy = false; privacyAccepted = true; onAcceptAiPrivacy(); buildAi() },
                    modifier = Modifier.testTag("import-ai-privacy-continue"),
                    content = ComposableSingletonsImportScreen.aiContinueButton,
                )
            },
            dismissButton = { TextButton(onClick = { askPrivacy = false }, content = ComposableSingletonsImportScreen.cancelButton) },
        )
    }
    if (askRebuild) {
        // Agreeing calls build, so in AI mode the privacy dialog can still follow this one.
        AlertDialog(
            onDismissRequest = { askRebuild = false },
            title = ComposableSingletonsImportScreen.importRebuildTitle,
            text = ComposableSingletonsImportScreen.importRebuildMessage,
            confirmButton = {
                TextButton(onClick = { askRebuild = false; build() }, content = ComposableSingletonsImportScreen.importPreviewButton)
            },
            dismissButton = { TextButton(onClick = { askRebuild = false }, content = ComposableSingletonsImportScreen.cancelDialogButton) },
        )
    }
    // The picker reads the date of aiDrafts at this index, so it is only opened from AI cards,
    // whose index matches that list.
    datePickerIndex.value?.let { index ->
        AchievementDatePicker(
            date = aiDrafts.value[index].date,
            onDismiss = { datePickerIndex.value = null },
            onApply = { date ->
                UpdateAiDraft(aiDrafts, index).invoke { it.copy(date = date) }
                datePickerIndex.value = null
            },
        )
    }

    // The back arrow is disabled while saving, so the screen cannot be left in the middle of a
    // save.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.import_story_title)) },
                navigationIcon = { IconButton(onClick = onBack, enabled = !busy, content = ComposableSingletonsImportScreen.backIcon) },
            )
        },
    ) { padding ->
        if (showPreview) {
            // The states themselves are passed, not their values, so edits made in the preview
            // write into this screen's lists and are still there after "edit source".
            ImportPreview(
                ai = previewAi == true,
                drafts = drafts,
                aiDrafts = aiDrafts,
                datePickerIndex = datePickerIndex,
                categoryPaths = categoryPaths,
                skillNames = skillNames,
                existingCandidates = existingCandidates,
                busy = busy,
                failed = failed,
                onEditSource = { showPreview = false },
                onAiImport = onAiImport,
                onImport = onImport,
                modifier = Modifier.padding(padding),
            )
        } else Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The source page scrolls as a whole, so the six-line text field and the messages
            // below it stay reachable on small screens.
            Text(stringResource(R.string.import_privacy_description))
            // Both mode buttons lock while a request runs, so the mode cannot change under a
            // pending result.
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                SegmentedButton(
                    selected = !aiMode,
                    onClick = { aiMode = false },
                    shape = SegmentedButtonDefaults.itemShape(0, 2),
                    enabled = !analyzing,
                    modifier = Modifier.testTag("import-mode-local"),
                    label = ComposableSingletonsImportScreen.aiBulkModeLocalText,
                )
                // AI mode needs a configured provider (AI settings).
                SegmentedButton(
                    selected = aiMode,
                    onClick = { aiMode = true },
                    shape = SegmentedButtonDefaults.itemShape(1, 2),
                    enabled = aiConfigured && !analyzing,
                    modifier = Modifier.testTag("import-mode-ai"),
                    label = ComposableSingletonsImportScreen.aiBulkModeAiText,
                )
            }
            // Two sentences are joined: a hint for the current mode and the privacy copy for that
            // mode.
            Text(
                stringResource(if (aiMode) R.string.ai_bulk_mode_ai_hint else R.string.ai_bulk_mode_local_hint) + " " +
                    stringResource(if (aiMode) R.string.import_ai_privacy_copy else R.string.import_local_privacy_copy),
                style = MaterialTheme.typography.bodySmall,
            )
            // The field locks during an AI request, so the text sent cannot differ from the text
            // shown.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                enabled = !analyzing,
                modifier = Modifier.fillMaxWidth().testTag("import-text"),
                label = { Text(stringResource(R.string.import_input_hint)) },
                placeholder = ComposableSingletonsImportScreen.importExampleText,
                isError = tooLong,
                supportingText = if (aiMode) {
                    { Text(if (tooLong) stringResource(R.string.ai_bulk_too_long) else stringResource(R.string.ai_bulk_limit, BULK_STORY_MAX_CHARS)) }
                } else null,
                minLines = 6,
            )
            // The progress block is shown only during an AI request; local building sets no flag.
            if (analyzing) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(stringResource(if (checking) R.string.ai_checking_response else R.string.ai_analyzing_record))
                Text(stringResource(R.string.ai_bulk_long_wait), style = MaterialTheme.typography.bodySmall)
            }
            // Errors appear only after buildAi has run, so Retry calls it directly without the
            // privacy check.
            aiError?.let { kind ->
                Text(stringResource(aiErrorText(kind)), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("import-ai-error"))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = ::buildAi, content = ComposableSingletonsImportScreen.aiRetryButton)
                    // Falls back to the local analysis of the same text.
                    TextButton(onClick = { aiError = null; aiMode = false; buildLocal() }, content = ComposableSingletonsImportScreen.aiWithoutButton)
                }
            }
            // Cancel leaves the screen through onBack, but is locked while an AI request runs.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onBack, enabled = !analyzing, content = ComposableSingletonsImportScreen.cancelOutlinedButton)
                // A preview built before is replaced only after the user agrees to lose its edits.
                Button(
                    onClick = { if (previewAi != null) askRebuild = true else build() },
                    enabled = text.isNotBlank() && !analyzing && !tooLong,
                    modifier = Modifier.testTag("import-preview"),
                    content = ComposableSingletonsImportScreen.importPreviewFilledButton,
                )
            }
            // Returns to the kept preview without rebuilding; hidden while a request runs, since
            // that result would replace it.
            if (previewAi != null && !analyzing) {
                TextButton(onClick = { showPreview = true }, content = ComposableSingletonsImportScreen.importPreviousPreviewButton)
            }
        }
    }
}

/** The drafts of the last preview, local or AI, with their duplicate hints and the save button. */
@Composable
private fun ImportPreview(
    ai: Boolean,
    drafts: MutableState<List<ImportDraft>>,
    aiDrafts: MutableState<List<BulkImportDraft>>,
    datePickerIndex: MutableState<Int?>,
    categoryPaths: List<String>,
    skillNames: List<String>,
    existingCandidates: List<ImportCandidate>,
    busy: Boolean,
    failed: Boolean,
    onEditSource: () -> Unit,
    onAiImport: (List<BulkImportDraft>) -> Unit,
    onImport: (List<ImportDraft>) -> Unit,
    modifier: Modifier,
) {
    // Both lists are read on every composition, so the hints and the count follow each edit.
    val local = drafts.value
    val fromAi = aiDrafts.value
    // Hints come from comparing existing entries with the drafts of the current mode: AI drafts
    // give their title, date and category path, and local drafts give their title, category and a
    // null date.
    val hints = ImportDuplicateDetector.detect(
        existingCandidates,
        if (ai) fromAi.map { ImportCandidate(it.title, it.date, it.categoryPath) } else local.map { ImportCandidate(it.title, null, it.category) },
    )
    // Only selected drafts are counted; the count labels the save button and, at zero, disables
    // it.
    val count = if (ai) fromAi.count { it.selected } else local.count { it.selected }
    Column(modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("import-drafts"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The first row is an explanation that differs by mode.
            item { Text(stringResource(if (ai) R.string.ai_bulk_summary else R.string.import_preview_hint)) }
            if (ai) {
                if (fromAi.isEmpty()) item(content = ComposableSingletonsImportScreen.aiBulkNoEventsItem)
                // The warning shows while at least one selected draft has a new category that is
                // not yet confirmed; unselected drafts do not raise it.
                if (fromAi.any { it.categoryIsNew && !it.categoryConfirmed && it.selected }) item {
                    Text(stringResource(R.string.ai_bulk_new_category_unconfirmed), color = MaterialTheme.colorScheme.error)
                }
                // The key lambda given here returns the draft's position, not a value taken from
                // the draft.
                items(fromAi.size, ImportItemKey({ i, _ -> i }, fromAi), ImportItemContentType(fromAi)) { i ->
                    AiImportItemContent(fromAi, hints, categoryPaths, skillNames, busy, aiDrafts, datePickerIndex)(this, i)
                }
            } else {
                if (local.isEmpty()) item(content = ComposableSingletonsImportScreen.importPreviewEmptyItem)
                items(local.size, ImportItemKey({ i, _ -> i }, local), ImportItemContentType(local)) { i ->
                    ImportDraftItemContent(local, busy, drafts, categoryPaths, hints)(this, i)
                }
            }
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The failure message stays until the caller clears failed.
            if (failed) Text(stringResource(R.string.import_save_failed), color = MaterialTheme.colorScheme.error)
            // While busy, a working message shows and both buttons are disabled.
            if (busy) ComposableSingletonsImportScreen.editorWorkingText()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = onEditSource, enabled = !busy, content = ComposableSingletonsImportScreen.importEditSourceRowButton)
                Button(
                    onClick = { if (ai) onAiImport(fromAi) else onImport(local) },
                    enabled = count > 0 && !busy,
                    modifier = Modifier.testTag("import-save"),
                ) { Text(stringResource(R.string.import_save_count, count)) }
            }
        }
    }
}

/**
 * One AI draft: selection, duplicate hint, date, direction (a new one to confirm) and skills;
 * "Edit" opens its title, story, direction picker and the skill search.
 */
@Composable
internal fun AiImportCard(
    item: BulkImportDraft,
    duplicateHint: ImportDuplicateHint,
    knownCategories: List<String>,
    knownSkills: List<String>,
    enabled: Boolean,
    onChange: ((BulkImportDraft) -> BulkImportDraft) -> Unit,
    onDatePickRequested: () -> Unit,
    index: Int,
) {
    // Expansion is saved per card, so open editors survive what rememberSaveable survives.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val addingSkill = remember { mutableStateOf(false) }
    // Dates are formatted with the first locale of the configuration.
    val locale = LocalConfiguration.current.locales[0]
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each change is sent as a transform of the draft rather than a new value, so the
                // caller applies it to the draft held in state.
                Checkbox(
                    checked = item.selected,
                    onCheckedChange = { selected -> onChange { it.copy(selected = selected) } },
                    enabled = enabled,
                    modifier = Modifier.testTag("ai-import-select-$index"),
                )
                Text(item.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // The edit toggle is not tied to enabled, so a card can be opened or closed while
                // saving, though its fields are then locked.
                TextButton(onClick = { expanded = !expanded }, modifier = Modifier.testTag("ai-import-edit-$index")) {
                    Text(stringResource(if (expanded) R.string.ai_bulk_collapse else R.string.ai_bulk_edit))
                }
            }
            if (duplicateHint != ImportDuplicateHint.None) {
                Text(stringResource(if (duplicateHint == ImportDuplicateHint.Exact) R.string.import_duplicate_exact else R.string.import_duplicate_possible))
            }
            // The date button opens the picker through the caller; a draft without a date shows
            // the unknown-date text.
            TextButton(onClick = onDatePickRequested, enabled = enabled) {
                Text(item.date?.format(locale) ?: stringResource(R.string.date_unknown))
            }
            if (expanded) {
                // A blank title marks the field as an error.
                OutlinedTextField(item.title, { title -> onChange { it.copy(title = title) } }, Modifier.fillMaxWidth(), enabled = enabled, label = ComposableSingletonsImportScreen.achievementFieldLabel, isError = item.title.isBlank())
                OutlinedTextField(item.story, { story -> onChange { it.copy(story = story) } }, Modifier.fillMaxWidth(), enabled = enabled, label = ComposableSingletonsImportScreen.aiPreviewStoryText)
                // A picked direction is the user's own choice, so it needs no further confirmation.
                CategoryPicker(item.categoryPath, knownCategories) { path ->
                    onChange { it.copy(categoryPath = path, categoryIsNew = knownCategories.none { known -> known.equals(path, ignoreCase = true) }, categoryConfirmed = true) }
                }
            } else {
                // When collapsed, the card shows the path read-only.
                CategoryPath(item.categoryPath)
            }
            // The confirm row shows until the user confirms the new category or picks a category
            // in the editor.
            if (item.categoryIsNew && !item.categoryConfirmed) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.ai_preview_new_category), style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                    TextButton(onClick = { onChange { it.copy(categoryConfirmed = true) } }, enabled = enabled, modifier = Modifier.testTag("ai-import-confirm-category-$index")) {
                        Text(stringResource(R.string.ai_bulk_confirm_new_category))
                    }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item.skills.forEachIndexed { skillIndex, skill ->
                    // New skills start unselected; a tap takes them in.
                    FilterChip(
                        selected = skill.selected,
                        onClick = { onChange { it.copy(skills = it.skills.toMutableList().also { list -> list[skillIndex] = skill.copy(selected = !skill.selected) }) } },
                        label = { Text(if (skill.isNew) stringResource(R.string.ai_preview_new_skill, skill.name) else skill.name) },
                        enabled = enabled,
                        modifier = Modifier.testTag("ai-import-skill-$index-$skillIndex"),
                    )
                }
            }
            // Adding a skill is offered only in the expanded editor.
            if (expanded) TextButton(onClick = { addingSkill.value = true }, enabled = enabled, content = ComposableSingletonsImportScreen.aiBulkAddSkillButton)
        }
    }
    // The dialog is drawn outside the card and closes itself through the shared addingSkill state.
    if (addingSkill.value) AddSkillDialog(item, knownSkills, onChange, addingSkill)
}

/** Search among the known skills, or add the typed name as a new one. */
@Composable
private fun AddSkillDialog(
    item: BulkImportDraft,
    knownSkills: List<String>,
    onChange: ((BulkImportDraft) -> BulkImportDraft) -> Unit,
    addingSkill: MutableState<Boolean>,
) {
    // The query is held in the dialog itself, so it starts empty each time the dialog opens.
    var query by remember { mutableStateOf("") }
    // A blank query matches every known skill, since the trimmed query is then empty; skills
    // already on the draft are left out ignoring case, so with "Cooking" on the draft, a known
    // "cooking" is never offered.
    val matches: List<String> = knownSkills.filter { known ->
        known.contains(query.trim(), ignoreCase = true) && item.skills.none { it.name.equals(known, ignoreCase = true) }
    }
    // Dismissing by any route only closes the dialog; no skill is added.
    AlertDialog(
        onDismissRequest = { addingSkill.value = false },
        title = ComposableSingletonsImportScreen.aiBulkAddSkillText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Typing filters the list on each change, and the confirm button adds the typed
                // text as it stands.
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsImportScreen.aiModelSearchText, singleLine = true)
                LazyColumn(Modifier.heightIn(max = 240.dp)) {
                    // Each row gets the same onChange and addingSkill as the confirm button, so
                    // picking a row can update the draft and close the dialog.
                    items(matches.size, AddSkillItemKey({ it }, matches), AddSkillItemContentType(AddSkillDefaultContentType, matches)) { i ->
                        AddSkillItemContent(matches, onChange, addingSkill)(this, i)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val name = query.trim()
                    onChange { it.copy(skills = it.skills + BulkSkillDraft(name, knownSkills.none { known -> known.equals(name, ignoreCase = true) }, true)) }
                    addingSkill.value = false
                },
                enabled = query.isNotBlank(),
                content = ComposableSingletonsImportScreen.aiBulkAddSkillButtonDialog,
            )
        },
        dismissButton = { TextButton(onClick = { addingSkill.value = false }, content = ComposableSingletonsImportScreen.cancelEditButton) },
    )
}

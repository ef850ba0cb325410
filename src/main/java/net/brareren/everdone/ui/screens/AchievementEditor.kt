/*
 * Form for creating or editing one achievement. Field values live in saveable state keyed by the
 * opened achievement's id, and are compared with that stored entity to decide whether there are
 * unsaved changes, which then guards the close button and system back. Photo picking goes through
 * rememberPositionedPhotoSelection; copies that end up unused are handed to onDiscardPhoto. The AI
 * suggestion runs onSuggest in a coroutine from this composition, with dialogs for consent,
 * progress, error and preview, and applying it only rewrites form fields. Save builds an
 * AchievementInput from the opened entity and the fields; busy and failed come from the caller,
 * which performs the write.
 */
package net.brareren.everdone.ui.screens

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.brareren.everdone.R
import net.brareren.everdone.ai.AchievementSuggestion
import net.brareren.everdone.ai.AiDiagnostics
import net.brareren.everdone.ai.AiErrorKind
import net.brareren.everdone.ai.AiFailure
import net.brareren.everdone.ai.AiProgressObserver
import net.brareren.everdone.ai.SuggestionResult
import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.TaxonomyNames
import net.brareren.everdone.domain.AchievementInput
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.domain.PhotoTransform

/** The text that tells the user what went wrong with an AI request. */
@StringRes
internal fun aiErrorText(kind: AiErrorKind?): Int = when (kind) {
    // The when covers every kind plus null, so a new AiErrorKind will not compile until it is
    // mapped here; MalformedResponse and InvalidSuggestion share a message, and null, which a
    // failure that is not an AiFailure produces, shares one with ProviderError.
    AiErrorKind.Authentication -> R.string.ai_error_auth
    AiErrorKind.RateLimited -> R.string.ai_error_rate
    AiErrorKind.ModelUnavailable -> R.string.ai_error_model
    AiErrorKind.Network -> R.string.ai_error_network
    AiErrorKind.Timeout -> R.string.ai_error_timeout
    AiErrorKind.InvalidProviderResponse -> R.string.ai_error_protocol
    AiErrorKind.MalformedResponse, AiErrorKind.InvalidSuggestion -> R.string.ai_error_response
    AiErrorKind.EmptyResponse -> R.string.ai_error_empty
    AiErrorKind.TruncatedResponse -> R.string.ai_error_truncated
    AiErrorKind.Cancelled -> R.string.ai_error_cancelled
    AiErrorKind.ProviderError, null -> R.string.ai_error_provider
}

/**
 * Adds an achievement (achievement null) or edits one: title (required), story, date, direction,
 * skills and photo, and an AI suggestion that is previewed before it fills the form. Nothing is
 * written until onSave; leaving with changes asks first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AchievementEditor(
    achievement: AchievementWithDetails?,
    allAchievements: List<AchievementWithDetails>,
    onBack: () -> Unit,
    onSave: (AchievementInput) -> Unit,
    onDelete: (AchievementEntity) -> Unit,
    busy: Boolean,
    failed: Boolean,
    onClearStatus: () -> Unit,
    onDiscardPhoto: (String?) -> Unit,
    aiConfigured: Boolean,
    aiSummary: String,
    aiNeedsConsent: Boolean,
    onAcceptAiPrivacy: () -> Unit,
    onSuggest: suspend (AiDraft) -> Result<SuggestionResult>,
) {
    // The achievement as it was when the editor opened: its contentVersion is the one a save or a
    // delete is checked against, even when the list brings a newer copy meanwhile.
    val original = remember(achievement?.id) { achievement }
    // Null for a new achievement, so every comparison below falls back to an empty string, a null
    // date, a null cover and the default transform.
    val entity = original?.achievement
    // Keyed by the id: opening achievement 9 after 7 starts the fields afresh from 9, while
    // rotation keeps what was typed.
    var title by rememberSaveable(original?.id) { mutableStateOf(entity?.title.orEmpty()) }
    var story by rememberSaveable(original?.id) { mutableStateOf(entity?.description.orEmpty()) }
    // The date is held as its editor key and turned back into a date with editorDate on every
    // composition.
    var dateKey by rememberSaveable(original?.id) { mutableStateOf(entity?.date.editorKey()) }
    var category by rememberSaveable(original?.id) { mutableStateOf(original?.categoryPathString.orEmpty()) }
    // Skills are edited as one comma-separated string and parsed into names on every composition.
    var skills by rememberSaveable(original?.id) { mutableStateOf(original?.skillNames.orEmpty().joinToString(", ")) }
    var photoUri by rememberSaveable(original?.id) { mutableStateOf(entity?.coverUri) }
    // Keyed by id like the fields above, but kept with remember rather than rememberSaveable.
    var transform by remember(original?.id) { mutableStateOf(entity?.photoTransform ?: PhotoTransform.Default) }
    // These three dialog flags are not keyed by id.
    var datePicker by rememberSaveable { mutableStateOf(false) }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    var confirmLeave by rememberSaveable { mutableStateOf(false) }
    val locale = LocalConfiguration.current.locales[0]
    val date = dateKey.editorDate()
    val skillNames = TaxonomyNames.parseSkills(skills)
    // The draft sent to the AI: dateExplicit is true only when a date is set, categoryExplicit
    // only when the category has non-blank text.
    val draft = AiDraft(title, story, date, category, skillNames, dateExplicit = date != null, categoryExplicit = category.isNotBlank())
    // Any field that differs from the stored one makes the form dirty. The category is compared
    // after categoryLevels and TaxonomyNames.path, and skills as parsed lists, so text that parses
    // to the stored values does not count as a change. For a new achievement, any text, date,
    // category, skill, photo or moved framing counts.
    val dirty = title != entity?.title.orEmpty() || story != entity?.description.orEmpty() || date != entity?.date ||
        TaxonomyNames.path(categoryLevels(category)) != original?.categoryPathString.orEmpty() ||
        skillNames != original?.skillNames.orEmpty() || photoUri != entity?.coverUri ||
        transform != (entity?.photoTransform ?: PhotoTransform.Default)
    // Distinct, non-blank category paths of all achievements, recomputed only when the list
    // changes; they are offered by CategoryPicker.
    val knownPaths = remember(allAchievements) { allAchievements.map { it.categoryPathString }.filter(String::isNotBlank).distinct() }
    // A failure stays on screen until the form changes.
    LaunchedEffect(draft, photoUri) { if (failed) onClearStatus() }

    // A photo copied in this editor and not saved is dropped on leaving.
    fun leave() {
        // Only a photo that differs from the stored cover is discarded, so the stored cover file
        // is left alone; when the photo was cleared this passes null.
        if (photoUri != entity?.coverUri) onDiscardPhoto(photoUri)
        onBack()
    }
    // The close button asks first only when there are unsaved changes.
    fun close() { if (dirty) confirmLeave = true else leave() }
    // Intercepts system back only while dirty and not busy; when disabled, back goes to the next
    // handler.
    BackHandler(dirty && !busy) { confirmLeave = true }

    // Picks and frames a photo as a 16:9 rectangle, the same shape as the cover. For a stored
    // cover A: picking B keeps A, since A is the stored one; then picking C discards B.
    val photo = rememberPositionedPhotoSelection(photoUri, transform, 16f / 9f, PhotoCropShape.Rectangle, onDiscardPhoto) { previous, next, chosen ->
        // A replaced copy that was never saved has no other owner.
        if (previous != next && previous != entity?.coverUri) onDiscardPhoto(previous)
        // The new uri and its framing replace the old pair together.
        photoUri = next
        transform = chosen
    }

    // The AI suggestion: privacy notice, request in flight, its failure or its preview.
    val scope = rememberCoroutineScope()
    // The coroutine reads currentDraft when the answer arrives, so it sees the latest
    // composition's draft rather than the one its closure captured.
    val currentDraft by rememberUpdatedState(draft)
    // Only the consent dialog flag is saveable; the job and the request's results are held with
    // remember.
    var aiPrivacy by rememberSaveable { mutableStateOf(false) }
    var aiJob by remember { mutableStateOf<Job?>(null) }
    var aiChecking by remember { mutableStateOf(false) }
    var aiError by remember { mutableStateOf<Int?>(null) }
    var aiResult by remember { mutableStateOf<AchievementSuggestion?>(null) }
    // The duration collected from AiDiagnostics is shared, so it is shown only after a request
    // from this editor has answered.
    var aiAnswered by remember { mutableStateOf(false) }
    val aiElapsed by AiDiagnostics.lastElapsedSeconds.collectAsState()
    fun runSuggestion() {
        // The draft as it was when sent, compared against the latest draft when the answer
        // arrives.
        val sent = draft
        // Each run, Retry included, starts with no error and the analysing message.
        aiError = null
        aiChecking = false
        // The engine reports a repair pass through the observer in the request's context.
        aiJob = scope.launch(AiProgressObserver { aiChecking = true }) {
            // Suspends until the suggestion returns; Cancel in the progress dialog cancels this
            // job.
            val result = onSuggest(sent)
            aiAnswered = true
            // Clearing the job closes the progress dialog.
            aiJob = null
            result.fold(
                onSuccess = { answer ->
                    val suggestion = answer.achievements.firstOrNull()
                    when {
                        // Only the first suggestion is used; an empty list shows the empty-answer
                        // message. If the form was edited while waiting, the answer is dropped
                        // with ai_draft_changed so it never overwrites newer edits.
                        suggestion == null -> aiError = R.string.ai_error_empty
                        currentDraft != sent -> aiError = R.string.ai_draft_changed
                        else -> aiResult = suggestion
                    }
                },
                onFailure = { aiError = aiErrorText((it as? AiFailure)?.kind) },
            )
        }
    }

    // A chosen date is stored through its editor key, and the picker closes.
    if (datePicker) {
        AchievementDatePicker(date, onDismiss = { datePicker = false }) {
            dateKey = it.editorKey()
            datePicker = false
        }
    }
    // While the caller is working, this dialog cannot be dismissed and has no buttons.
    if (busy) {
        AlertDialog(onDismissRequest = {}, confirmButton = {}, text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
                Spacer(Modifier.width(16.dp))
                Text(stringResource(R.string.editor_working))
            }
        })
    }
    // Shown only for a stored achievement; confirming passes the entity as opened, with its
    // contentVersion, to onDelete.
    if (confirmDelete && entity != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onDelete(entity) }, modifier = Modifier.testTag("editor-delete-confirm")) { Text(stringResource(R.string.delete)) } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.delete_achievement_question)) },
            text = { Text(stringResource(R.string.delete_achievement_warning)) },
        )
    }
    // Discard goes through leave, so an unsaved photo copy is dropped too.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = { TextButton(onClick = { confirmLeave = false; leave() }, modifier = Modifier.testTag("editor-discard")) { Text(stringResource(R.string.discard_changes)) } },
            dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text(stringResource(R.string.continue_editing)) } },
            title = { Text(stringResource(R.string.unsaved_changes_title)) },
            text = { Text(stringResource(R.string.unsaved_changes_message)) },
        )
    }
    // Continue records consent through onAcceptAiPrivacy before starting the request; the message
    // is followed by aiSummary after a blank line.
    if (aiPrivacy) {
        AlertDialog(
            onDismissRequest = { aiPrivacy = false },
            confirmButton = {
                TextButton(onClick = { aiPrivacy = false; onAcceptAiPrivacy(); runSuggestion() }, modifier = Modifier.testTag("ai-privacy-continue")) { Text(stringResource(R.string.ai_continue)) }
            },
            dismissButton = { TextButton(onClick = { aiPrivacy = false }, modifier = Modifier.testTag("ai-privacy-cancel")) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.ai_privacy_title)) },
            text = { Text(stringResource(R.string.ai_privacy_message) + "\n\n" + aiSummary) },
        )
    }
    // Shown while a request runs; tapping outside does nothing, and Cancel cancels the job and
    // closes it.
    aiJob?.let { job ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            dismissButton = { TextButton(onClick = { job.cancel(); aiJob = null }) { Text(stringResource(R.string.cancel)) } },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(16.dp))
                    Text(stringResource(if (aiChecking) R.string.ai_checking_response else R.string.ai_analyzing_record))
                }
            },
        )
    }
    // Retry sends the current form again; ai_without only closes and leaves the form as it is.
    aiError?.let { error ->
        AlertDialog(
            onDismissRequest = { aiError = null },
            confirmButton = { TextButton(onClick = ::runSuggestion, modifier = Modifier.testTag("ai-retry")) { Text(stringResource(R.string.ai_retry)) } },
            dismissButton = { TextButton(onClick = { aiError = null }) { Text(stringResource(R.string.ai_without)) } },
            text = { Text(stringResource(error), Modifier.testTag("ai-error")) },
        )
    }
    // The preview compares the current draft with the suggestion; applying rewrites title, story,
    // date, category and skills (skills joined by ", "), but never the photo.
    aiResult?.let { suggestion ->
        AiSuggestionPreview(draft, suggestion, onDismiss = { aiResult = null }) { applied ->
            title = applied.title
            story = applied.story
            dateKey = applied.date.editorKey()
            category = applied.categoryPath
            skills = applied.skills.joinToString(", ")
            aiResult = null
        }
    }

    // The title says new when no achievement was opened; the close button is disabled while busy.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (original == null) R.string.new_achievement_title else R.string.edit_achievement_title)) },
                navigationIcon = {
                    IconButton(onClick = ::close, enabled = !busy, modifier = Modifier.testTag("editor-close")) {
                        // The close icon carries the close text as its content description.
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close))
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize().testTag("editor-list"),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                // Tapping the cover opens photo selection unless that selection is still busy.
                AchievementCover(
                    photoUri,
                    Modifier.fillMaxWidth().aspectRatio(16f / 9f).clickable(enabled = !photo.busy, onClick = photo.open).testTag("editor-photo"),
                    fallback = false,
                    transform = transform,
                )
            }
            item {
                // A blank title is flagged as an error, and Save stays disabled until it has text.
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth().testTag("editor-title"), label = { Text(stringResource(R.string.achievement_field)) }, isError = title.isBlank(), singleLine = true)
            }
            item {
                // The story field starts at three lines tall.
                OutlinedTextField(story, { story = it }, Modifier.fillMaxWidth().testTag("editor-story"), label = { Text(stringResource(R.string.story_optional)) }, minLines = 3)
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.achievement_date), style = MaterialTheme.typography.titleSmall)
                    // The button opens the date picker; its label shows the formatted date or the
                    // unknown-date text.
                    OutlinedButton(onClick = { datePicker = true }, Modifier.fillMaxWidth().testTag("editor-date")) {
                        Text(date?.format(locale) ?: stringResource(R.string.date_unknown))
                    }
                }
            }
            // The picker edits the category text and offers the known paths.
            item { CategoryPicker(category, knownPaths) { category = it } }
            item {
                // Skills are typed here as free text; the supporting hint explains the input
                // format.
                OutlinedTextField(skills, { skills = it }, Modifier.fillMaxWidth().testTag("editor-skills"), label = { Text(stringResource(R.string.skills_hint)) }, supportingText = { Text(stringResource(R.string.skill_input_hint)) })
            }
            // The AI section appears only when AI is configured; the button needs text in the
            // title or the story, and shows the consent dialog first when consent is needed.
            if (aiConfigured) item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedButton(
                        onClick = { if (aiNeedsConsent) aiPrivacy = true else runSuggestion() },
                        modifier = Modifier.fillMaxWidth().testTag("editor-ai-suggest"),
                        enabled = title.isNotBlank() || story.isNotBlank(),
                    ) {
                        Icon(Icons.Default.AutoAwesome, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.ai_suggest))
                    }
                    // The last duration is shown through AiDiagnostics.seconds.
                    aiElapsed?.takeIf { aiAnswered }?.let {
                        Text(stringResource(R.string.ai_last_request_duration, AiDiagnostics.seconds(it)), style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("ai-duration"))
                    }
                }
            }
            // The caller's failure flag; it is cleared when the draft or the photo changes.
            if (failed) item {
                Text(stringResource(R.string.editor_operation_failed), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("editor-failed"))
            }
            item {
                // Starting from the opened entity keeps its other fields, such as its id, while a
                // new achievement starts from a blank entity. Title and story are trimmed, the
                // transform is split into focalX, focalY and photoZoom, updatedAt is the current
                // time in milliseconds, and withDate applies the date; the category text and the
                // parsed skills go alongside. The editor does not close itself after saving.
                Button(
                    onClick = {
                        val base = entity ?: AchievementEntity(title = "")
                        onSave(AchievementInput(
                            base.copy(
                                title = title.trim(), description = story.trim(), coverUri = photoUri,
                                focalX = transform.focal.x, focalY = transform.focal.y, photoZoom = transform.zoom,
                                updatedAt = System.currentTimeMillis(),
                            ).withDate(date),
                            category,
                            skillNames,
                        ))
                    },
                    modifier = Modifier.fillMaxWidth().testTag("editor-save"),
                    enabled = title.isNotBlank() && !busy,
                ) { Text(stringResource(R.string.save_to_everdone)) }
            }
            // Delete appears only for a stored achievement and first opens the confirmation.
            if (entity != null) item {
                OutlinedButton(
                    onClick = { confirmDelete = true },
                    modifier = Modifier.fillMaxWidth().testTag("editor-delete"),
                    enabled = !busy,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text(stringResource(R.string.delete_achievement)) }
            }
        }
    }
}

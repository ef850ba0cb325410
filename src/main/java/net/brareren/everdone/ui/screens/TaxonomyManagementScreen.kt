/*
 * Shows the skill and direction lists under a search box and drives the dialogs that rename, merge
 * or delete their entries. A skill row stores the skill's id in targetId and clears action; a
 * direction row stores the whole category in selected. Once either resolves to a name, the chooser
 * dialog appears, and the TaxonomyAction picked there swaps in that action's own dialog. Its
 * confirm button hands a suspend callback to run, which turns the result or any exception into a
 * list of string resources shown by TaxonomyErrors. An empty list calls close, which clears all
 * dialog state so no dialog is drawn.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import net.brareren.everdone.R
import net.brareren.everdone.data.CategoryEntity
import net.brareren.everdone.data.SkillEntity
import net.brareren.everdone.domain.SkillsReadModel
import net.brareren.everdone.ui.screens.ComposableSingletonsTaxonomyManagementScreenKt as Labels

/**
 * Stored in action as Any?, so the when below matches it by equality against these constants.
 */
private enum class TaxonomyAction { Rename, Merge, Delete }

/** A skill in the management list: its name and how many achievements show it. */
@Composable
fun SkillManagementRow(skill: SkillEntity, evidenceCount: Int, onSelect: () -> Unit) {
    // The tag carries the skill id, so each row is found by id rather than by name.
    ListItem(
        headlineContent = { Text(skill.name) },
        supportingContent = { Text(stringResource(R.string.taxonomy_count, evidenceCount)) },
        modifier = Modifier.testTag("taxonomy-skill-${skill.id}").clickable(onClick = onSelect),
    )
}

/**
 * Skills and directions, one tab each, with search. A skill is renamed, merged into another or
 * deleted; a direction is renamed or deleted (the domain refuses one that still holds
 * achievements or subdirections). A name clash refuses the rename and changes nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaxonomyManagementScreen(
    skills: List<SkillEntity>,
    categories: List<CategoryEntity>,
    model: SkillsReadModel,
    onBack: () -> Unit,
    onRenameSkill: suspend (Long, String) -> SkillEntity?,
    onMergeSkills: suspend (Long, Long) -> Unit,
    onDeleteSkill: suspend (Long) -> Unit,
    onRenameCategory: suspend (Long, String) -> CategoryEntity?,
    onDeleteCategory: suspend (Long) -> Unit,
) {
    // Survives activity recreation: 0 shows skills and 1 shows directions.
    var tab by rememberSaveable { mutableStateOf(0) }
    // Kept as typed and trimmed only when filtering, so spaces stay visible in the field.
    var query by rememberSaveable { mutableStateOf("") }
    // The skill acted on (its id), the direction acted on, and the chosen action (null: choose one).
    val targetId = remember { mutableStateOf<Any?>(null) }
    // Holds the whole category, not its id; it is matched again against categories below, so the
    // dialog follows the list's current data.
    val selected = remember { mutableStateOf<Any?>(null) }
    val action = remember { mutableStateOf<Any?>(null) }
    // String resource ids of the current refusal. Like the three states above, it uses remember
    // only, so an open dialog and its errors are lost when the activity is recreated.
    var errors by remember { mutableStateOf(emptyList<Int>()) }
    // Operations run in this scope, which is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Resets every piece of dialog state, which makes name null below and so removes any dialog.
    fun close() {
        targetId.value = null; selected.value = null; action.value = null; errors = emptyList()
    }
    // An operation returns the texts of its refusal; none means done, and the dialog closes.
    fun run(operation: suspend () -> List<Int>) {
        // Launched and not awaited, so the dialog stays open while the callback suspends.
        scope.launch {
            // Cancellation is rethrown so the coroutine stops; any other exception becomes the
            // generic error text, and the dialog stays open showing it.
            errors = try { operation() } catch (e: CancellationException) { throw e } catch (_: Exception) { listOf(R.string.taxonomy_error) }
            if (errors.isEmpty()) close()
        }
    }
    // Looked up again on each composition, so a skill that no longer appears in skills gives null
    // here.
    val skill = skills.firstOrNull { it.id == targetId.value }
    // Found again by id, so after a rename the dialog shows the direction's current name; a
    // direction no longer listed gives null.
    val category = (selected.value as? CategoryEntity)?.let { picked -> categories.firstOrNull { it.id == picked.id } }
    // The skill is checked first; a non-null name is what opens any dialog at all.
    val name = skill?.name ?: category?.name
    if (name != null) {
        // With action null the chooser is shown; each TaxonomyAction replaces it with that
        // action's own dialog.
        when (action.value) {
            null -> AlertDialog(
                onDismissRequest = ::close,
                title = { Text(name) },
                text = { if (skill != null) Text(stringResource(R.string.taxonomy_count, model.skill(skill.id)?.evidenceCount ?: 0)) },
                confirmButton = {
                    Column(horizontalAlignment = Alignment.End) {
                        // Each button only sets action, and the recomposition brings up that
                        // action's dialog.
                        TextButton(onClick = { action.value = TaxonomyAction.Rename }, modifier = Modifier.testTag("taxonomy-rename"), content = Labels.renameButtonText)
                        // Merge is offered for skills only; directions get rename and delete.
                        if (skill != null) {
                            TextButton(onClick = { action.value = TaxonomyAction.Merge }, modifier = Modifier.testTag("taxonomy-merge"), content = Labels.mergeButtonText)
                        }
                        TextButton(onClick = { action.value = TaxonomyAction.Delete }, modifier = Modifier.testTag("taxonomy-delete"), content = Labels.deleteButtonText)
                        TextButton(onClick = ::close, content = Labels.cancelButtonText)
                    }
                },
            )
            TaxonomyAction.Rename -> {
                // Keyed on name, so the field starts from the current name and is reset whenever
                // that name changes.
                var newName by remember(name) { mutableStateOf(name) }
                AlertDialog(
                    onDismissRequest = ::close,
                    title = Labels.renameText,
                    text = {
                        Column {
                            // Typing clears any refusal shown, so an old conflict message never
                            // sits beside a new name.
                            OutlinedTextField(newName, { newName = it; errors = emptyList() }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("taxonomy-name"))
                            TaxonomyErrors(errors)
                        }
                    },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                run {
                                    // A non-null result from either rename callback is taken as a
                                    // refusal and shows the conflict text; null means the rename
                                    // went through and the dialog closes.
                                    if (skill != null) {
                                        if (onRenameSkill(skill.id, newName) != null) listOf(R.string.taxonomy_skill_conflict) else emptyList()
                                    } else {
                                        // category is non-null here because name came from skill
                                        // or category and skill is null in this branch.
                                        if (onRenameCategory(category!!.id, newName) != null) listOf(R.string.taxonomy_category_conflict) else emptyList()
                                    }
                                }
                            },
                            enabled = newName.isNotBlank(),
                            modifier = Modifier.testTag("taxonomy-save"),
                            content = Labels.saveButtonText,
                        )
                    },
                    dismissButton = { TextButton(onClick = ::close, content = Labels.cancelDialogButtonText) },
                )
            }
            // Only a skill reaches this branch through the chooser; with a direction nothing is
            // drawn.
            TaxonomyAction.Merge -> if (skill != null) {
                // The skill being merged is left out of its own target list.
                val others = skills.filter { it.id != skill.id }
                // Not keyed, so the picked target lives only while this dialog is composed;
                // opening Merge again starts with none.
                val mergeTarget = remember { mutableStateOf<Any?>(null) }
                // The merge rows store the whole SkillEntity, so the name shown is the one it had
                // when picked.
                val into = mergeTarget.value as? SkillEntity
                AlertDialog(
                    onDismissRequest = ::close,
                    title = Labels.mergeTitleText,
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(stringResource(R.string.taxonomy_merge_confirmation))
                            Labels.mergeWithText()
                            // Shows the pick once one is made; the confirm button stays disabled
                            // until then.
                            if (into != null) Text(into.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("taxonomy-merge-target"))
                            // Height is capped at 280dp, so a long skill list scrolls inside the
                            // dialog rather than growing it.
                            LazyColumn(Modifier.heightIn(max = 280.dp).testTag("taxonomy-merge-list")) {
                                // Keys are skill ids and every row has the same null content type;
                                // a tap on a row writes to mergeTarget.
                                items(
                                    others.size,
                                    TaxonomySkillItemKey({ it.id }, others),
                                    TaxonomySkillItemContentType(TaxonomySkillDefaultContentType, others),
                                ) { TaxonomyMergeTargetItemContent(others, model, mergeTarget)(this, it) }
                            }
                            // The merge operation always returns an empty list, so only a thrown
                            // exception puts text here.
                            TaxonomyErrors(errors)
                        }
                    },
                    confirmButton = {
                        TextButton(
                            onClick = { run { onMergeSkills(skill.id, into!!.id); emptyList() } },
                            enabled = into != null,
                            modifier = Modifier.testTag("taxonomy-merge-confirm"),
                            content = Labels.mergeConfirmButtonText,
                        )
                    },
                    dismissButton = { TextButton(onClick = ::close, content = Labels.cancelMergeButtonText) },
                )
            }
            TaxonomyAction.Delete -> AlertDialog(
                onDismissRequest = ::close,
                title = { Text(stringResource(R.string.taxonomy_delete_title)) },
                text = {
                    Column {
                        Text(name, fontWeight = FontWeight.SemiBold)
                        Text(stringResource(R.string.taxonomy_delete_confirmation))
                        TaxonomyErrors(errors)
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            run {
                                if (skill != null) {
                                    // Skill deletion has no refusal of its own; only an exception
                                    // from the callback shows an error.
                                    onDeleteSkill(skill.id); emptyList()
                                } else {
                                    // The domain refuses a direction that still holds achievements or subdirections.
                                    try { onDeleteCategory(category!!.id); emptyList() } catch (_: IllegalArgumentException) {
                                        // An IllegalArgumentException from the direction delete
                                        // shows both texts; any other exception falls through to
                                        // the generic error in run.
                                        listOf(R.string.taxonomy_category_restricted, R.string.taxonomy_category_backlog)
                                    }
                                }
                            }
                        },
                        modifier = Modifier.testTag("taxonomy-delete-confirm"),
                        content = Labels.deleteDialogButtonText,
                    )
                },
                dismissButton = { TextButton(onClick = ::close, content = Labels.cancelDeleteButtonText) },
            )
        }
    }
    // The dialogs are composed before the scaffold but, as AlertDialog windows, they appear above
    // it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = Labels.titleText,
                navigationIcon = { IconButton(onClick = onBack, content = Labels.backIcon) },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            TabRow(selectedTabIndex = tab) {
                // Switching tab keeps query, so the same search applies to the other list.
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = Labels.skillsText, modifier = Modifier.testTag("taxonomy-tab-skills"))
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = Labels.categoriesText, modifier = Modifier.testTag("taxonomy-tab-categories"))
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = Labels.searchText,
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // The clear button appears only when there is text, and it empties the
                        // query.
                        IconButton(onClick = { query = "" }) { Icon(Icons.Default.Clear, contentDescription = stringResource(R.string.taxonomy_clear_search)) }
                    }
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("taxonomy-search"),
            )
            // Trimmed, so a query of "  run " matches "Running" without regard to case; an empty
            // needle matches every name, because any string contains the empty one.
            val needle = query.trim()
            LazyColumn(Modifier.fillMaxSize().testTag("taxonomy-list")) {
                if (tab == 0) {
                    // Filtered again on each composition from the full list; keys are the ids, so
                    // rows keep their identity as the filter changes.
                    val shown = skills.filter { it.name.contains(needle, ignoreCase = true) }
                    items(
                        shown.size,
                        TaxonomySkillItemKey({ it.id }, shown),
                        TaxonomySkillItemContentType(TaxonomySkillDefaultContentType, shown),
                    ) { TaxonomySkillItemContent(shown, model, targetId, action)(this, it) }
                } else {
                    // Directions match on their own name only. Parents are still looked up in the
                    // full categories list, so a parent that the filter hides still shows under
                    // its child.
                    val shown = categories.filter { it.name.contains(needle, ignoreCase = true) }
                    items(
                        shown.size,
                        TaxonomyCategoryItemKey({ it.id }, shown),
                        TaxonomyCategoryItemContentType(TaxonomyCategoryDefaultContentType, shown),
                    ) { TaxonomyCategoryItemContent(shown, selected, categories)(this, it) }
                }
            }
        }
    }
}

@Composable
private fun TaxonomyErrors(errors: List<Int>) {
    // One line in the error color per resource id, in list order; an empty list draws nothing.
    errors.forEach { Text(stringResource(it), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("taxonomy-error")) }
}

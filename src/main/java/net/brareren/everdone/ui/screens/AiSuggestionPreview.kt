/*
 * Builds the dialog that previews an AI suggestion against the achievement form and merges only
 * the parts the user ticks. visibleSuggestions decides which suggested fields differ from the
 * draft, defaultPreviewSelection picks the starting ticks, and AiSuggestionPreview renders one
 * checkbox row per visible field or skill. The selection lives in composable state keyed on the
 * suggestion. On apply, applyPreview turns the draft and selection into a new AiDraft handed to
 * onApply, so the form changes only through that callback.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.brareren.everdone.R
import net.brareren.everdone.ai.AchievementSuggestion
import net.brareren.everdone.ai.CategorySuggestion
import net.brareren.everdone.ai.SkillSuggestion

/** Value comparison for a field that may contain a multi-line story. */
private fun comparable(value: String): String =
    value.replace("\r\n", "\n").replace('\r', '\n').trim()

/** Fields whose suggested value differs from what the form currently holds. */
internal fun visibleSuggestions(
    draft: AiDraft,
    suggestion: AchievementSuggestion,
): VisibleSuggestions {
    // Flattens the suggestion to one path string so it can be compared with the form's
    // categoryPath. The null branch yields an empty string, but the category flag below already
    // requires a non-null category.
    val category = when (val c = suggestion.category) {
        is CategorySuggestion.ExistingCategory -> c.path
        is CategorySuggestion.NewCategory -> c.path.joinToString(" / ")
        null -> ""
    }
    // A blank story carries no replacement and is never listed. Line-ending
    // and surrounding-whitespace differences are not a change.
    val story = suggestion.story.isNotBlank() && comparable(suggestion.story) != comparable(draft.story)
    // Title is compared after line-ending normalisation and trimming, even when the suggested
    // title is blank. Date is plain equality, so a null form date against a suggested date counts
    // as a change.
    return VisibleSuggestions(
        title = comparable(suggestion.title) != comparable(draft.title),
        story = story,
        date = suggestion.date != null && suggestion.date != draft.date,
        category = suggestion.category != null &&
            category.split('/').map { comparable(it).lowercase() } !=
            draft.categoryPath.split('/').map { comparable(it).lowercase() },
        skillIndexes = suggestion.skills.mapIndexedNotNull { index, skill ->
            val name = when (skill) {
                is SkillSuggestion.ExistingSkill -> skill.name
                is SkillSuggestion.NewSkill -> skill.name
            }
            // Skill matching trims both sides and ignores case, so " Kotlin " in the form hides a
            // suggested "kotlin". Skills are tracked by their index in suggestion.skills, which
            // the selection and the checkbox tags rely on.
            if (draft.skills.none { comparable(it).equals(comparable(name), ignoreCase = true) }) {
                index
            } else {
                null
            }
        }.toSet(),
    )
}

/**
 * Pre-ticks a title only when the form's title is blank, and a story only when the form's is blank
 * and the suggestion's is not. A date or category is pre-ticked unless the user set the field
 * explicitly to a different value. A NewCategory is never pre-ticked. Skill ticks come from
 * PreviewSelection's own default.
 */
internal fun defaultPreviewSelection(
    draft: AiDraft,
    suggestion: AchievementSuggestion,
): PreviewSelection =
    PreviewSelection(
        title = draft.title.isBlank(),
        story = draft.story.isBlank() && suggestion.story.isBlank().not(),
        date = suggestion.date != null && (!draft.dateExplicit || draft.date == suggestion.date),
        category = suggestion.category is CategorySuggestion.ExistingCategory &&
            (!draft.categoryExplicit || draft.categoryPath == suggestion.category.path),
    )

/**
 * Copies each ticked field from the suggestion and keeps the form value for the rest. Choosing a
 * date or category marks it explicit, and later defaults then leave it unticked when it differs.
 */
internal fun applyPreview(
    draft: AiDraft,
    suggestion: AchievementSuggestion,
    choice: PreviewSelection,
): AiDraft {
    // A NewCategory path is joined with " / ". visibleSuggestions splits that on '/' and trims
    // each segment, so "Work / Projects" and "work/projects" compare equal. With no suggested
    // category, applying keeps the form's path.
    val category = when (val c = suggestion.category) {
        is CategorySuggestion.ExistingCategory -> c.path
        is CategorySuggestion.NewCategory -> c.path.joinToString(" / ")
        null -> draft.categoryPath
    }
    // Only ticked skills are added; duplicates are dropped case-insensitively.
    val addedSkills = suggestion.skills.mapIndexedNotNull { index, skill ->
        if (index in choice.skillIndexes) {
            when (skill) {
                is SkillSuggestion.ExistingSkill -> skill.name
                is SkillSuggestion.NewSkill -> skill.name
            }
        } else {
            null
        }
    }
    // Form skills come first in the list, so distinctBy keeps their spelling. For example, form
    // ["Kotlin"] plus added ["kotlin", "Rust"] gives ["Kotlin", "Rust"].
    return draft.copy(
        title = if (choice.title) suggestion.title else draft.title,
        story = if (choice.story) suggestion.story else draft.story,
        date = if (choice.date) suggestion.date else draft.date,
        categoryPath = if (choice.category) category else draft.categoryPath,
        skills = (draft.skills + addedSkills).distinctBy { it.lowercase() },
        dateExplicit = draft.dateExplicit || choice.date,
        categoryExplicit = draft.categoryExplicit || choice.category,
    )
}

/**
 * Never writes anything until `apply` is used.
 */
@Composable
internal fun AiSuggestionPreview(
    draft: AiDraft,
    suggestion: AchievementSuggestion,
    onDismiss: () -> Unit,
    onApply: (AiDraft) -> Unit,
) {
    // Changes to the draft while the dialog is open do not reset the ticks. visible, however, is
    // recomputed from the current draft on every recomposition.
    var selected by remember(suggestion) {
        // Keyed on `suggestion`: the ticks reset only when a different
        // proposal arrives.
        mutableStateOf(defaultPreviewSelection(draft, suggestion))
    }
    val visible = visibleSuggestions(draft, suggestion)
    // The first configured locale formats both the form's date and the suggested date shown in the
    // date row.
    val locale = LocalConfiguration.current.locales[0]
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // Nothing differs from the form: no "apply" button to press.
            if (!visible.empty) {
                // The merge is computed at click time from the current draft and ticks. Unticked
                // visible fields keep their form values.
                Button(
                    onClick = { onApply(applyPreview(draft, suggestion, selected)) },
                    modifier = Modifier.testTag("ai-preview-apply"),
                    content = ComposableSingletonsAiSuggestionPreviewKt.lambdaApply,
                )
            }
        },
        dismissButton = {
            // Closing without applying writes nothing to the form.
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("ai-preview-cancel"), content = ComposableSingletonsAiSuggestionPreviewKt.lambdaCancel)
        },
        title = ComposableSingletonsAiSuggestionPreviewKt.lambdaTitle,
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Either the "no changes" note or the intro line is shown, never both.
                if (visible.empty) {
                    Text(
                        stringResource(R.string.ai_no_changes),
                        modifier = Modifier.testTag("ai-preview-empty"),
                    )
                } else {
                    Text(stringResource(R.string.ai_preview_intro))
                }
                if (visible.title) {
                    PreviewCheck(
                        label = stringResource(R.string.ai_preview_name),
                        before = draft.title,
                        after = suggestion.title,
                        selected = selected.title,
                        onSelect = { selected = selected.copy(title = it) },
                        tag = "ai-preview-title",
                    )
                }
                if (visible.story) {
                    PreviewCheck(
                        label = stringResource(R.string.ai_preview_story),
                        before = draft.story,
                        after = suggestion.story,
                        selected = selected.story,
                        onSelect = { selected = selected.copy(story = it) },
                        tag = "ai-preview-story",
                    )
                }
                // visible.date already implies a non-null date. The repeated check lets
                // suggestion.date be used as non-null in format.
                if (visible.date && suggestion.date != null) {
                    PreviewCheck(
                        label = stringResource(R.string.ai_preview_date),
                        before = draft.date?.format(locale).orEmpty(),
                        after = suggestion.date.format(locale),
                        selected = selected.date,
                        onSelect = { selected = selected.copy(date = it) },
                        tag = "ai-preview-date",
                    )
                }
                // Listed only when the suggested category differs from the form's.
                suggestion.category?.let { category ->
                    val path = when (category) {
                        is CategorySuggestion.ExistingCategory -> category.path
                        is CategorySuggestion.NewCategory -> category.path.joinToString(" / ")
                    }
                    // A NewCategory gets its own label so the user can see that applying it names
                    // a category not already in use.
                    if (visible.category) {
                        PreviewCheck(
                            label = stringResource(
                                if (category is CategorySuggestion.NewCategory) R.string.ai_preview_new_category else R.string.ai_preview_category
                            ),
                            before = draft.categoryPath,
                            after = path,
                            selected = selected.category,
                            onSelect = { selected = selected.copy(category = it) },
                            tag = "ai-preview-category",
                        )
                    }
                }
                // The skills heading appears only when at least one skill row below will be drawn.
                if (visible.skillIndexes.isNotEmpty()) {
                    Text(stringResource(R.string.ai_preview_skills))
                }
                // Every suggested skill is walked so that index matches its position in
                // suggestion.skills, but rows are drawn only for indexes that visibleSuggestions
                // kept.
                suggestion.skills.forEachIndexed { index, skill ->
                    val name = when (skill) {
                        is SkillSuggestion.ExistingSkill -> skill.name
                        is SkillSuggestion.NewSkill -> skill.name
                    }
                    // A new skill's name is wrapped in a formatted string resource, while an
                    // existing one is shown as is.
                    val label = if (skill is SkillSuggestion.NewSkill) {
                        stringResource(R.string.ai_preview_new_skill, name)
                    } else {
                        name
                    }
                    if (index in visible.skillIndexes) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Ticking adds this index to the selection set and unticking removes
                            // it. Adding an index already present leaves the set unchanged.
                            Checkbox(
                                checked = index in selected.skillIndexes,
                                onCheckedChange = { checked ->
                                    selected = selected.copy(
                                        skillIndexes = if (checked) selected.skillIndexes + index else selected.skillIndexes - index
                                    )
                                },
                                modifier = Modifier.testTag("ai-preview-skill-$index"),
                            )
                            Text(label)
                        }
                    }
                }
            }
        }
    )
}

/**
 * Draws one field as a checkbox plus its label, the current form value and the suggested value.
 * The tag goes on the checkbox so tests can toggle it. The "before" line is skipped when the form
 * value is blank, such as an empty title, while the "after" line is always shown, even when blank.
 */
@Composable
private fun PreviewCheck(
    label: String,
    before: String,
    after: String,
    selected: Boolean,
    onSelect: (Boolean) -> Unit,
    tag: String,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Checkbox(selected, onSelect, modifier = Modifier.testTag(tag))
        Column {
            Text(label, style = MaterialTheme.typography.labelLarge)
            if (before.isNotBlank()) {
                Text(
                    stringResource(R.string.ai_preview_before, before),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                stringResource(R.string.ai_preview_after, after),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/*
 * Splits a slash-separated category path into trimmed, non-empty levels, shows it as a breadcrumb,
 * and lets the user edit it one level at a time. CategoryPicker holds no copy of the path. It
 * rebuilds the path from the value string on every recomposition and reports each change through
 * onChange as a new string joined with " / ", so the caller must pass the new value back for the
 * picker to update. Choosing a different name at a level keeps the levels before it and drops all
 * deeper ones. The names offered for a level come from knownPaths whose earlier levels match the
 * current selection.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.brareren.everdone.R

/**
 * Empty segments and surrounding spaces are dropped, so " Work / / Home " gives ["Work", "Home"]
 * and an empty or blank string gives an empty list.
 */
internal fun categoryLevels(path: String): List<String> =
    path.split('/').map { it.trim() }.filter { it.isNotEmpty() }

// Distinct names at the given level among paths whose earlier levels match the selection, ignoring case.
internal fun categoryOptions(paths: List<String>, selected: List<String>, level: Int): List<String> =
    paths.map(::categoryLevels)
        .filter { it.size > level && (0 until level).all { i -> it[i].equals(selected[i], ignoreCase = true) } }
        .map { it[level] }
        .distinctBy { it.lowercase() }
        .sortedBy { it.lowercase() }

/**
 * Renders the path as a wrapping breadcrumb. An empty or blank value renders nothing.
 */
@Composable
internal fun CategoryPath(value: String) {
    val levels = categoryLevels(value)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        levels.forEachIndexed { index, level ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The separator goes before every level except the first, so a single-level path
                // shows no separator.
                if (index > 0) {
                    Text(
                        "\u203a",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.width(4.dp))
                }
                // Only the deepest level is drawn in the primary colour and semi-bold.
                Text(
                    level,
                    color = if (index == levels.lastIndex) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (index == levels.lastIndex) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
internal fun CategoryPicker(value: String, knownPaths: List<String>, onChange: (String) -> Unit) {
    val levels = categoryLevels(value)
    // Null means the dialog is closed. An index equal to levels.size means a new level is being
    // appended rather than an existing one replaced.
    var editingLevel by rememberSaveable { mutableStateOf<Int?>(null) }
    var levelText by rememberSaveable { mutableStateOf("") }

    // Truncates the path before the given index and appends the chosen name. With levels ["A",
    // "B", "C"], selectLevel(1, "X") reports "A / X". If the name equals the current level exactly
    // (case-sensitive), onChange is skipped and the deeper levels stay.
    fun selectLevel(index: Int, selectedValue: String) {
        if (levels.getOrNull(index) != selectedValue) onChange((levels.take(index) + selectedValue).joinToString(" / "))
        editingLevel = null
        levelText = ""
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.branch), style = MaterialTheme.typography.titleSmall)
        levels.forEachIndexed { index, level ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Opens the dialog for this level with an empty text field.
                OutlinedButton(
                    onClick = { levelText = ""; editingLevel = index },
                    modifier = Modifier.weight(1f),
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.category_level, index + 1),
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Text(level)
                    }
                    Icon(Icons.Default.ExpandMore, contentDescription = null)
                }
                // Only levels after the first can be removed. The first level can only be
                // replaced.
                if (index > 0) {
                    // Removing a level also drops every level below it, so removing "B" from "A /
                    // B / C" reports "A".
                    IconButton(onClick = {
                        onChange(levels.take(index).joinToString(" / "))
                    }) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = stringResource(R.string.remove_category_level, level),
                        )
                    }
                }
            }
        }
        // Opening the dialog at levels.size offers the children of the whole current path. On an
        // empty path these are the top-level names.
        TextButton(onClick = { levelText = ""; editingLevel = levels.size }) {
            Icon(Icons.Default.Add, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(if (levels.isEmpty()) stringResource(R.string.choose_direction) else stringResource(R.string.add_subcategory))
        }
    }

    // The options are recomputed on each recomposition from the levels above the one being edited.
    editingLevel?.let { level ->
        val options = categoryOptions(knownPaths, levels, level)
        // A slash would be read as a level separator when the path is parsed again. Typed text
        // containing one is marked as an error, and the confirm button is disabled.
        val hasPathSeparator = levelText.contains('/')
        // Confirm trims the typed text and reuses a known option that matches it ignoring case, so
        // typing "work" when "Work" exists selects "Work" instead of adding a near-duplicate.
        // Dismissing leaves levelText as it is, but every way of opening the dialog clears it.
        AlertDialog(
            onDismissRequest = { editingLevel = null },
            title = { Text(stringResource(R.string.category_level, level + 1)) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 400.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Tapping a known option selects it at once, without using the text field.
                    options.forEach { option ->
                        TextButton(onClick = { selectLevel(level, option) }, modifier = Modifier.fillMaxWidth()) {
                            Text(option)
                        }
                    }
                    OutlinedTextField(
                        value = levelText,
                        onValueChange = { levelText = it },
                        label = newDirectionNameLabel,
                        isError = hasPathSeparator,
                        supportingText = if (hasPathSeparator) categoryNoSlashText else null,
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val typed = levelText.trim()
                        val existing = options.firstOrNull { it.equals(typed, ignoreCase = true) }
                        selectLevel(level, existing ?: typed)
                    },
                    enabled = levelText.isNotBlank() && !hasPathSeparator,
                    content = useDirectionButtonLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { editingLevel = null }, content = cancelButtonLabel)
            },
        )
    }
}

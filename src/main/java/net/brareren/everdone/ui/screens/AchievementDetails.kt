/*
 * Shows one achievement read-only in a scrolling column under a top bar with back and favourite
 * actions, followed by Edit and Delete buttons. The only state the screen owns is whether the
 * delete confirmation is open; everything shown is read from the achievement passed in. Favourite
 * hands that achievement back to the caller, and the heart reflects achievement.favorite on each
 * recomposition. Delete never calls onDelete directly: the button only opens the confirmation, and
 * onDelete runs from its confirm button.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.brareren.everdone.R
import net.brareren.everdone.domain.AchievementWithDetails

/**
 * One achievement in full: photo, title, date, direction, skills and story, with the favourite
 * toggle, edit, and delete after a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AchievementDetails(
    achievement: AchievementWithDetails,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onToggleFavorite: (AchievementWithDetails) -> Unit,
    onDelete: () -> Unit,
) {
    // The first locale of the current configuration formats the date.
    val locale = LocalConfiguration.current.locales[0]
    // rememberSaveable keeps the confirmation open across configuration changes such as rotation.
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    if (confirmDelete) {
        // Tapping outside, back, and Cancel all just close the dialog; Delete clears the flag
        // before onDelete runs.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }, modifier = Modifier.testTag("details-delete-confirm")) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) } },
            icon = { Icon(Icons.Default.Delete, contentDescription = null) },
            title = { Text(stringResource(R.string.delete_achievement_question)) },
            text = { Text(stringResource(R.string.delete_achievement_warning)) },
        )
    }
    // The top bar holds back on the left and the favourite toggle on the right; the content below
    // scrolls as one column with 24dp padding inside the Scaffold's own padding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.achievement_details)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back)) }
                },
                actions = {
                    IconButton(onClick = { onToggleFavorite(achievement) }, modifier = Modifier.testTag("details-favorite").semantics { selected = achievement.favorite }) {
                        // Filled heart when favourite, outline otherwise; the selected semantics
                        // on the button carries the state for tests and accessibility.
                        Icon(if (achievement.favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, contentDescription = stringResource(R.string.favorite))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With no cover, the column begins with the title; with one, it fills the width in a
            // 16:9 box using the achievement's saved photo transform.
            if (achievement.coverUri != null) {
                AchievementCover(achievement.coverUri, Modifier.fillMaxWidth().aspectRatio(16f / 9f), fallback = false, transform = achievement.achievement.photoTransform)
            }
            // The title is tagged so tests can check the text shown.
            Text(achievement.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("details-title"))
            // A missing date shows the date_unknown text rather than leaving a gap.
            Text(achievement.achievement.date?.format(locale) ?: stringResource(R.string.date_unknown), modifier = Modifier.testTag("details-date"))
            // The direction is shown from the achievement's category path string.
            CategoryPath(achievement.categoryPathString)
            // FlowRow wraps the chips onto more lines when they don't fit; with no skills the row
            // is empty.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips do nothing when tapped; they only display skill names.
                achievement.skillNames.forEach { SuggestionChip(onClick = {}, label = { Text(it) }) }
            }
            // A story that is empty or only whitespace is left out.
            if (achievement.description.isNotBlank()) Text(achievement.description)
            // Edit and Delete sit side by side with 12dp between them.
            Row {
                // Edit goes straight to the caller; no state here changes.
                OutlinedButton(onClick = onEdit, modifier = Modifier.testTag("details-edit")) {
                    // The icon has no content description because the text label beside it names
                    // the action.
                    Icon(Icons.Default.Edit, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.edit))
                }
                Spacer(Modifier.width(12.dp))
                // Delete only opens the confirmation; the error colour marks it as destructive.
                OutlinedButton(
                    onClick = { confirmDelete = true },
                    modifier = Modifier.testTag("details-delete"),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    // Unlike Edit's icon, this one carries a content description.
                    Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.delete))
                }
            }
        }
    }
}

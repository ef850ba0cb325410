package net.brareren.everdone.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.brareren.everdone.R
import net.brareren.everdone.data.ProfileEntity

/**
 * Edits the profile's name (required) and description. Leaving with changes not saved asks first;
 * [onSave] gets the texts, and the caller leaves once they are stored.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEditor(
    profile: ProfileEntity,
    onBack: () -> Unit,
    onSave: (name: String, description: String) -> Unit,
    busy: Boolean,
    failed: Boolean,
) {
    var name by rememberSaveable { mutableStateOf(profile.name) }
    var description by rememberSaveable { mutableStateOf(profile.description) }
    var confirmDiscard by rememberSaveable { mutableStateOf(false) }
    val changed = name != profile.name || description != profile.description
    val leave: () -> Unit = { if (changed) { confirmDiscard = true } else onBack() }
    BackHandler(enabled = !busy) { leave() }

    if (confirmDiscard) {
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            confirmButton = {
                TextButton({ confirmDiscard = false; onBack() }, Modifier.testTag("profile-editor-discard")) {
                    Text(stringResource(R.string.discard_changes))
                }
            },
            dismissButton = { TextButton({ confirmDiscard = false }) { Text(stringResource(R.string.continue_editing)) } },
            title = { Text(stringResource(R.string.unsaved_changes_title)) },
            text = { Text(stringResource(R.string.unsaved_changes_message)) },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.edit_profile)) },
                navigationIcon = {
                    IconButton(onClick = leave, enabled = !busy) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.edit_profile_description), color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.your_name)) },
                isError = name.isBlank(),
                supportingText = if (name.isBlank()) { { Text(stringResource(R.string.profile_name_required)) } } else null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("profile-editor-name"),
            )
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                label = { Text(stringResource(R.string.about_you_optional)) },
                minLines = 3,
                modifier = Modifier.fillMaxWidth().testTag("profile-editor-about"),
            )
            if (failed) Text(stringResource(R.string.editor_operation_failed), color = MaterialTheme.colorScheme.error)
            if (busy) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(16.dp))
                    Text(stringResource(R.string.editor_working))
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = leave, enabled = !busy) { Text(stringResource(R.string.cancel)) }
                Spacer(Modifier.width(8.dp))
                // A blank name is refused: the field says so and Save stays off.
                Button(
                    onClick = { onSave(name, description) },
                    enabled = !busy && name.isNotBlank(),
                    modifier = Modifier.testTag("profile-editor-save"),
                ) { Text(stringResource(R.string.save)) }
            }
        }
    }
}

/*
 * Renders the AI settings form from state passed in and reports every edit upward through
 * callbacks, so the switch, chips, key status, model list and connection result show what the
 * caller holds. Four pieces of local state stay here: the custom URL draft, the typed key, a flag
 * for a rejected save and whether the model picker is open, all kept with rememberSaveable so they
 * survive configuration changes. The picker dialog is composed before the Scaffold when picker is
 * true and sits over the form. Saving a key, choosing a model or testing the connection goes out
 * through the callbacks, and results come back only through the parameters.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.R
import net.brareren.everdone.ai.AiErrorKind
import net.brareren.everdone.ai.AiModel
import net.brareren.everdone.ai.AiSettings
import net.brareren.everdone.ai.ProviderPreset
import net.brareren.everdone.ai.validBaseUrl

/**
 * AI help: on/off, the provider (a preset or a custom base URL, which must pass validBaseUrl), the
 * API key (saved encrypted, or deleted), the model (typed, or picked from the provider's list) and
 * a connection test.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiSettingsScreen(
    settings: AiSettings,
    hasKey: Boolean,
    cachedModels: List<AiModel>,
    modelsLoading: Boolean,
    modelsError: AiErrorKind?,
    connection: EverdoneViewModel.AiConnectionUi,
    onBack: () -> Unit,
    onSettingsChange: (AiSettings) -> Unit,
    onSaveKey: (String) -> Boolean,
    onChooseModel: (String) -> Unit,
    onRefreshModels: () -> Unit,
    onDisconnect: () -> Unit,
    onTestConnection: () -> Unit,
) {
    // Seeded from settings.customBaseUrl once; later changes to that setting do not replace the
    // draft, and an invalid draft stays here without reaching settings.
    var url by rememberSaveable { mutableStateOf(settings.customBaseUrl) }
    // The field starts empty and is filled only by typing; the saved key is not loaded into it.
    var key by rememberSaveable { mutableStateOf("") }
    // Set when onSaveKey reports failure and cleared by the next keystroke, so the error status
    // lasts until the key is edited.
    var keyFailed by rememberSaveable { mutableStateOf(false) }
    var picker by rememberSaveable { mutableStateOf(false) }
    if (picker) {
        // A pick reports the model id and then closes the dialog; dismissing closes it with no
        // choice made.
        AiModelPicker(cachedModels, modelsLoading, modelsError, onDismiss = { picker = false }) {
            onChooseModel(it)
            picker = false
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.ai_settings_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp).testTag("ai-settings"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.ai_settings_intro))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.ai_enabled), Modifier.weight(1f))
                // The switch changes only enabled and keeps the rest of settings as passed in.
                Switch(settings.enabled, { onSettingsChange(settings.copy(enabled = it)) }, Modifier.testTag("ai-enabled"))
            }
            Text(stringResource(R.string.ai_provider), style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per ProviderPreset entry; the chip equal to settings.preset shows as
                // selected, and a tap replaces only the preset.
                ProviderPreset.entries.forEach { preset ->
                    FilterChip(
                        selected = settings.preset == preset,
                        onClick = { onSettingsChange(settings.copy(preset = preset)) },
                        label = { Text(preset.label) },
                        modifier = Modifier.testTag("ai-preset-${preset.name}"),
                    )
                }
            }
            if (settings.preset == ProviderPreset.CUSTOM) {
                // Only a valid URL reaches the settings; a new endpoint drops the saved key.
                val valid = validBaseUrl(url)
                // An empty field is not flagged whatever validBaseUrl says of it; any other
                // invalid text shows the hint as supporting text and marks the field as an error.
                // The stored value is trimmed, while the draft keeps the text as typed.
                OutlinedTextField(
                    value = url,
                    onValueChange = {
                        url = it
                        if (validBaseUrl(it)) onSettingsChange(settings.copy(customBaseUrl = it.trim()))
                    },
                    label = { Text(stringResource(R.string.ai_base_url)) },
                    placeholder = { Text(stringResource(R.string.ai_url_hint)) },
                    supportingText = if (valid || url.isEmpty()) null else { { Text(stringResource(R.string.ai_url_hint)) } },
                    isError = !valid && url.isNotEmpty(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("ai-base-url"),
                )
            } else {
                // Other presets show their base URL read-only.
                Text(settings.baseUrl, style = MaterialTheme.typography.bodySmall)
            }
            Text(stringResource(R.string.ai_api_key), style = MaterialTheme.typography.titleSmall)
            // A failed save outranks the saved state: with keyFailed true the error text shows
            // even when hasKey is true.
            Text(
                stringResource(if (keyFailed) R.string.ai_key_error else if (hasKey) R.string.ai_key_saved else R.string.ai_key_missing),
                color = if (keyFailed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag("ai-key-status"),
            )
            OutlinedTextField(
                value = key,
                onValueChange = { key = it; keyFailed = false },
                label = { Text(stringResource(R.string.ai_new_api_key)) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("ai-key"),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The key is trimmed before saving, so "  abc  " is passed as "abc"; on success
                // the field is cleared, on failure the text stays and keyFailed turns the status
                // red. Blank or whitespace-only input leaves the button disabled.
                Button(
                    onClick = { keyFailed = !onSaveKey(key.trim()); if (!keyFailed) key = "" },
                    enabled = key.isNotBlank(),
                    modifier = Modifier.testTag("ai-save-key"),
                ) { Text(stringResource(R.string.ai_save_key)) }
                // Deleting is offered only while a key is saved.
                if (hasKey) {
                    OutlinedButton(onClick = onDisconnect, modifier = Modifier.testTag("ai-delete-key")) { Text(stringResource(R.string.ai_delete_key)) }
                }
            }
            // No local draft: the field shows settings.modelId and each keystroke goes straight to
            // onChooseModel, so the text changes only when the caller updates settings.
            OutlinedTextField(
                value = settings.modelId,
                onValueChange = { onChooseModel(it) },
                label = { Text(stringResource(R.string.ai_model_id)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("ai-model-id"),
            )
            // The refresh is requested and the picker opens at once, so the dialog first shows
            // whatever loading state and cached list the caller passes; without a saved key the
            // button is disabled.
            OutlinedButton(
                onClick = { onRefreshModels(); picker = true },
                enabled = hasKey,
                modifier = Modifier.testTag("ai-choose-model"),
            ) { Text(stringResource(R.string.ai_choose_model)) }
            // Disabled while a test is running so a second one cannot start, and disabled without
            // a saved key.
            Button(
                onClick = onTestConnection,
                enabled = hasKey && !connection.busy,
                modifier = Modifier.testTag("ai-test-connection"),
            ) { Text(stringResource(R.string.ai_test_connection)) }
            if (connection.busy) CircularProgressIndicator(Modifier.size(24.dp))
            // Success wins over any error. Only an explicit modelsSupported == false picks the
            // no-list message; null or true gives plain success. With neither success nor an
            // error, no result text is shown.
            val result = when {
                connection.success -> if (connection.modelsSupported == false) R.string.ai_connection_no_list else R.string.ai_connection_success
                connection.error != null -> aiErrorText(connection.error)
                else -> null
            }
            if (result != null) {
                Text(
                    stringResource(result),
                    color = if (connection.success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("ai-connection-result"),
                )
            }
        }
    }
}

/** The provider's models, searchable by id or name; a tap picks one. */
@Composable
private fun AiModelPicker(
    models: List<AiModel>,
    loading: Boolean,
    error: AiErrorKind?,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // Saveable, so the search text survives a configuration change while the dialog is open.
    var query by rememberSaveable { mutableStateOf("") }
    // Matches id or name, ignoring case, after trimming the query; an empty query keeps every
    // model, and " mini " matches an id such as "Model-MINI".
    val shown = models.filter { it.id.contains(query.trim(), true) || it.name.contains(query.trim(), true) }
    // No confirm action: a row tap picks a model, and Cancel or a dismiss request closes the
    // dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.ai_model_picker_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text(stringResource(R.string.ai_model_search)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("ai-model-search"),
                )
                // Loading is checked first, so a cached list is hidden while a refresh runs. An
                // empty model list shows the unavailable text plus the error if there is one; a
                // query that matches nothing leaves the list empty.
                when {
                    loading -> CircularProgressIndicator(Modifier.size(24.dp))
                    models.isEmpty() -> {
                        Text(stringResource(R.string.ai_model_list_unavailable), modifier = Modifier.testTag("ai-models-unavailable"))
                        if (error != null) Text(stringResource(aiErrorText(error)), color = MaterialTheme.colorScheme.error)
                    }
                    else -> LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        // Rows are keyed by model id, so the ids must be distinct; LazyColumn
                        // rejects duplicate keys.
                        items(shown, key = { it.id }) { model ->
                            ListItem(
                                headlineContent = { Text(model.name) },
                                supportingContent = { Text(model.id) },
                                modifier = Modifier.clickable { onPick(model.id) }.testTag("ai-model-${model.id}"),
                            )
                        }
                    }
                }
            }
        },
    )
}

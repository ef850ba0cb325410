package net.brareren.everdone.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.brareren.everdone.R

private val sampleTitles = listOf(
    R.string.debug_a1, R.string.debug_a2, R.string.debug_a3, R.string.debug_a4, R.string.debug_a5,
    R.string.debug_a6, R.string.debug_a7, R.string.debug_a8, R.string.debug_a9, R.string.debug_a10,
    R.string.debug_a11, R.string.debug_a12, R.string.debug_a13, R.string.debug_a14, R.string.debug_a15,
    R.string.debug_a16, R.string.debug_a17, R.string.debug_a18, R.string.debug_a19, R.string.debug_a20,
)

/**
 * The settings hub: one entry for each screen its caller opens, and the debug tool that fills the
 * app with a sample profile and achievements.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onEditProfile: () -> Unit,
    onNotifications: () -> Unit,
    onAiSettings: () -> Unit,
    onTaxonomy: () -> Unit,
    onSeedDebugData: (name: String, description: String, titles: List<String>) -> Unit,
) {
    val sampleName = stringResource(R.string.debug_profile_name)
    val sampleDescription = stringResource(R.string.debug_profile_description)
    val titles = sampleTitles.map { stringResource(it) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            SettingsEntry(Icons.Default.Edit, stringResource(R.string.edit_profile), null, "settings-profile", onEditProfile)
            SettingsEntry(Icons.Default.Notifications, stringResource(R.string.notifications_title), stringResource(R.string.notifications_description), "settings-notifications", onNotifications)
            SettingsEntry(Icons.Default.AutoAwesome, stringResource(R.string.ai_settings_title), stringResource(R.string.ai_settings_description), "settings-ai", onAiSettings)
            SettingsEntry(Icons.Default.AccountTree, stringResource(R.string.taxonomy_title), null, "settings-taxonomy", onTaxonomy)
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(stringResource(R.string.debug_tools), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
                Text(
                    stringResource(R.string.debug_seed_description),
                    Modifier.padding(vertical = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedButton(
                    onClick = { onSeedDebugData(sampleName, sampleDescription, titles) },
                    modifier = Modifier.fillMaxWidth().testTag("settings-seed"),
                ) {
                    Icon(Icons.Default.Science, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.debug_fill_sample_data))
                }
            }
        }
    }
}

@Composable
private fun SettingsEntry(icon: ImageVector, title: String, description: String?, tag: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = description?.let { { Text(it) } },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).testTag(tag),
    )
}

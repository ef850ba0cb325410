/*
 * Supplies the character profile screen's fixed labels, icons and section headers as top-level
 * composable lambdas, created once and passed into button, list-item and icon slots. Each reads
 * its text from string resources when it composes.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.brareren.everdone.R

internal val closeButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.close)) }

internal val photoSaveFailedText: @Composable () -> Unit = { Text(stringResource(R.string.profile_photo_save_failed)) }

/**
 * The settings title string doubles as the icon's content description, giving screen readers a
 * label for a button with no text.
 */
internal val settingsIcon: @Composable () -> Unit = { Icon(Icons.Default.Settings, stringResource(R.string.settings_title)) }

internal val addFirstAchievementButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.add_first_achievement)) }

internal val importStoryButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_import_story)) }

internal val nextMemoryButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_next_memory)) }

/**
 * The LazyItemScope receiver lets this be passed straight to a lazy list item. highlightsHeader
 * below uses the same titleLarge style.
 */
internal val directionsHeader: @Composable LazyItemScope.() -> Unit = { Text(text = stringResource(R.string.profile_directions), style = MaterialTheme.typography.titleLarge) }

internal val highlightsHeader: @Composable LazyItemScope.() -> Unit = { Text(text = stringResource(R.string.profile_highlights), style = MaterialTheme.typography.titleLarge) }

/**
 * Places the label, an 8dp gap, then an 18dp arrow. The arrow has no description because the text
 * already names the action, and the auto-mirrored icon flips in right-to-left layouts.
 */
internal val fullHistoryButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_full_history)); Spacer(modifier = Modifier.width(8.dp)); Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(18.dp)) }

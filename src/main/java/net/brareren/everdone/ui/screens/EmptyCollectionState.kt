/*
 * Builds a centred column from an icon and three string resources, with one button that calls
 * onCreate; the caller picks the texts and what the button does.
 */
package net.brareren.everdone.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * What a list shows when it has nothing: an icon, a title, a line of description and the one
 * action that fills it (or clears what hides its items).
 */
@Composable
fun EmptyCollectionState(
    icon: ImageVector,
    @StringRes titleRes: Int,
    @StringRes descriptionRes: Int,
    @StringRes buttonRes: Int,
    onCreate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so the width, padding and test tag are
    // applied after it.
    Column(
        modifier.fillMaxWidth().padding(32.dp).testTag("empty-state"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative: with no content description, accessibility services read only
        // the texts.
        Icon(icon, contentDescription = null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
        // Title and description are centred so wrapped lines stay under the icon.
        Text(stringResource(titleRes), style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Text(stringResource(descriptionRes), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        // Tagged empty-state-action so tests can find the button whatever text it shows.
        Button(onClick = onCreate, modifier = Modifier.testTag("empty-state-action")) { Text(stringResource(buttonRes)) }
    }
}

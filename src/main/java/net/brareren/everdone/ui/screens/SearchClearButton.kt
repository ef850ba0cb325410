/*
 * Shows a clear button only while the search query is non-empty; tapping it calls onClear.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.res.stringResource
import net.brareren.everdone.R

@Composable
fun SearchClearButton(query: String, onClear: () -> Unit) {
    if (query.isEmpty()) return
    // Made unfocusable, so focus traversal skips it and tapping it does not move focus to it.
    IconButton(
        onClick = onClear,
        modifier = Modifier.focusProperties { canFocus = false }
    ) {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.clear_search_filters))
    }
}

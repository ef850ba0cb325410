/*
 * Shows the collection list or one of two empty states, and sends search and filter changes up to
 * the caller instead of filtering here. The screen keeps only the typed query; the list shown and
 * the favourites flag both come from the state passed in. An empty list is told apart by
 * allAchievements: no achievement at all gives a first-use state with add and import actions,
 * while a filter that hides every achievement gives a message and a button that clears the search
 * and the favourites filter.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.brareren.everdone.EverdoneUiState
import net.brareren.everdone.LoreContentTypeAt
import net.brareren.everdone.LoreItemContent
import net.brareren.everdone.LoreItemKeyAt
import net.brareren.everdone.LoreDefaultContentType
import net.brareren.everdone.R
import net.brareren.everdone.domain.AchievementWithDetails

/**
 * The collection tab: every achievement, narrowed by the search (title or skill, a leading "#"
 * ignored) and the favourites-only filter, which the view model applies to state.achievements.
 */
@Composable
fun LoreScreen(
    state: EverdoneUiState,
    onSearch: (String) -> Unit,
    onFavoritesOnly: (Boolean) -> Unit,
    onToggleFavorite: (AchievementWithDetails) -> Unit,
    onAchievementClick: (AchievementWithDetails) -> Unit,
    onImportClick: () -> Unit,
    onNewClick: () -> Unit,
) {
    // Typed text is held here so the field never waits for the filtered state to come back.
    var query by rememberSaveable { mutableStateOf(state.search) }
    // Every change of the query, including clearing it, goes through here, so the local text and
    // the caller never differ.
    val search = { value: String -> query = value; onSearch(value) }
    // This is the filtered list; allAchievements is read only to choose an empty state.
    val shown = state.achievements
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The header's only action opens import; the first-use empty state offers the same import.
        MainScreenHeader(stringResource(R.string.nav_everdone), Modifier.padding(top = 24.dp, bottom = 8.dp)) {
            IconButton(onClick = onImportClick) {
                Icon(Icons.Default.AutoAwesome, contentDescription = stringResource(R.string.import_text))
            }
        }
        OutlinedTextField(
            value = query,
            onValueChange = search,
            modifier = Modifier.fillMaxWidth().testTag("collection-search"),
            placeholder = { Text(stringResource(R.string.search_story)) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = { SearchClearButton(query) { search("") } },
            singleLine = true,
        )
        // The chip toggles from the state's own flag, so two quick taps act on the value last
        // received.
        FilterChip(
            selected = state.favoritesOnly,
            onClick = { onFavoritesOnly(!state.favoritesOnly) },
            label = { Text(stringResource(R.string.favorites)) },
            modifier = Modifier.testTag("collection-favorites"),
            leadingIcon = { Icon(Icons.Default.Favorite, contentDescription = null) },
        )
        // A non-empty filtered list wins first; otherwise, an empty collection is checked before
        // the filters are blamed.
        when {
            shown.isNotEmpty() -> LazyColumn(
                Modifier.fillMaxSize().testTag("collection-list"),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by achievement id, so a row keeps its identity when filtering
                // moves it.
                items(
                    shown.size,
                    key = LoreItemKeyAt({ (it as AchievementWithDetails).id }, shown),
                    contentType = LoreContentTypeAt(LoreDefaultContentType, shown),
                ) { index -> LoreItemContent(shown, index, onAchievementClick, onToggleFavorite) }
            }
            // With nothing stored, the empty state adds a first achievement through onNewClick,
            // and the button below offers import instead.
            state.allAchievements.isEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                EmptyCollectionState(Icons.Default.EmojiEvents, R.string.empty_collection_title, R.string.empty_collection_description, R.string.add_first_achievement, onNewClick)
                TextButton(onClick = onImportClick) { Text(stringResource(R.string.import_text)) }
            }
            else -> {
                // Something hides every achievement: the button clears the search and the filter.
                val clear = { search(""); onFavoritesOnly(false) }
                // With favourites only and a blank query, the button reads "show all" but still
                // runs clear; with a query it reads "clear search filters". Without the favourites
                // filter, only the search can hide achievements.
                if (state.favoritesOnly) EmptyCollectionState(
                    Icons.Default.FavoriteBorder,
                    R.string.empty_favorites_title,
                    if (query.isBlank()) R.string.empty_favorites_description else R.string.empty_favorite_search_description,
                    if (query.isBlank()) R.string.show_all_achievements else R.string.clear_search_filters,
                    clear,
                ) else EmptyCollectionState(Icons.Default.SearchOff, R.string.empty_search_title, R.string.empty_search_description, R.string.clear_search_filters, clear)
            }
        }
    }
}

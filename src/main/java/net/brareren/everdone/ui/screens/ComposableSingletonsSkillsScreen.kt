/*
 * Keeps fixed pieces of Compose UI (tab labels, search field label and icon, back and customize
 * icons, section titles, save and cancel labels) as lambda properties of a single object, so each
 * slot gets the same lambda instance every recomposition. Each one resolves its text through
 * stringResource when it runs, so the text follows the current locale.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.brareren.everdone.R

// Shared composable lambdas used by the skills screens.
object ComposableSingletonsSkillsScreen {
    /**
     * Takes no parameters, so the same value fits any slot typed as a plain composable lambda.
     */
    internal val mapTabText: @Composable () -> Unit = {
        Text(stringResource(R.string.skills_map_tab))
    }

    internal val listTabText: @Composable () -> Unit = {
        Text(stringResource(R.string.skill_list_tab))
    }

    internal val searchLabelText: @Composable () -> Unit = {
        Text(stringResource(R.string.skills_search))
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it
     * and any label is left to the field around it.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    }

    /**
     * Unlike the search icons, this one carries a description, which accessibility services read
     * for the back action.
     */
    internal val skillBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.skills_back)
        )
    }

    internal val skillCustomizeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = stringResource(R.string.skills_customize)
        )
    }

    /**
     * The LazyItemScope receiver means this can only be called where that scope is available, such
     * as inside a lazy list item block.
     */
    internal val relatedDirectionsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.skills_related_directions), style = MaterialTheme.typography.titleMedium)
    }

    internal val evidenceTitle: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.skills_evidence_section), style = MaterialTheme.typography.titleMedium)
    }

    /**
     * Draws the same icon with the same description as skillBackIcon, but is a separate property.
     */
    internal val categoryBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.skills_back)
        )
    }

    internal val categoryCustomizeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = stringResource(R.string.skills_customize)
        )
    }

    internal val relevantSkillsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.skills_relevant), style = MaterialTheme.typography.titleMedium)
    }

    internal val highlightsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.skills_highlights), style = MaterialTheme.typography.titleMedium)
    }

    /**
     * The RowScope receiver matches content slots that run inside a Row, such as a button's
     * content.
     */
    internal val appearanceSaveText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save))
    }

    internal val appearanceCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val iconSearchLabelText: @Composable () -> Unit = {
        Text(stringResource(R.string.search_icons))
    }

    /**
     * Also decorative, like searchIcon.
     */
    internal val iconSearchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    }
}

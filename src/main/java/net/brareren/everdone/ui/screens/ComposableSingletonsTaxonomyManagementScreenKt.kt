/*
 * Holds fixed composable lambdas that each draw one localized string or a back-arrow icon. Because
 * they live in an object, each lambda is created once and the same instance is reused wherever it
 * is passed, instead of a new lambda being built on each recomposition. Lambdas with a RowScope
 * receiver fit button content slots, and the plain ones fit title or label slots.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import net.brareren.everdone.R

/**
 * Content lambdas used by TaxonomyManagementScreen, cached as singletons.
 */
internal object ComposableSingletonsTaxonomyManagementScreenKt {
    internal val titleText: @Composable () -> Unit = { Text(text = stringResource(R.string.taxonomy_title)) }
    /**
     * The icon's contentDescription comes from a string resource so accessibility services can
     * announce it, and the AutoMirrored variant flips in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }
    internal val skillsText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.taxonomy_skills))
    }
    internal val categoriesText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.taxonomy_categories))
    }

    /**
     * The RowScope receiver matches the content parameter type of Material3 buttons, so this
     * lambda can be passed straight in as button content.
     */
    internal val renameButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.taxonomy_rename))
    }
    internal val mergeButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.taxonomy_merge_with))
    }
    internal val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.taxonomy_delete))
    }

    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.taxonomy_save))
    }
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.taxonomy_cancel))
    }
    /**
     * Shows the same string as renameButtonText but has no RowScope receiver, so it fits plain
     * slots such as a dialog title.
     */
    internal val renameText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.taxonomy_rename))
    }
    /**
     * Draws nothing, for a slot that must be filled but should stay empty.
     */
    internal val emptyContent: @Composable () -> Unit = {}
    internal val cancelDialogButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.taxonomy_cancel))
    }
    internal val mergeWithText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.taxonomy_merge_with))
    }
    /**
     * Uses taxonomy_merge, a different string from the taxonomy_merge_with shown by
     * mergeButtonText and mergeWithText.
     */
    internal val mergeConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.taxonomy_merge))
    }
    internal val cancelMergeButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.taxonomy_cancel))
    }
    internal val mergeTitleText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.taxonomy_merge_title))
    }
    internal val deleteDialogButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.taxonomy_delete))
    }
    /**
     * Several cancel lambdas show the same taxonomy_cancel string, but each one is a separate
     * instance.
     */
    internal val cancelDeleteButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.taxonomy_cancel))
    }
    internal val searchText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.taxonomy_search))
    }
}

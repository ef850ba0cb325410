/*
 * Holds prebuilt composable lambdas for the import screen's text, buttons and icon, each reading
 * one string resource when it is composed. Every value is created once, when the object is first
 * used, so a caller passing one as slot content hands over the same lambda instance on every
 * recomposition rather than a new one. The receiver type tells where each can go: RowScope ones
 * fit row-based content slots such as Material3 button content, LazyItemScope ones fit lazy list
 * items, and plain ones fit any slot without a receiver.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.brareren.everdone.R

/**
 * The suppression keeps lint from flagging lambdas that only wrap a single call, because here the
 * lambda itself is the value handed to a slot.
 */
@Suppress("UnnecessaryLambda")
internal object ComposableSingletonsImportScreen {
    /**
     * Renders nothing, for a slot that requires content but should show none.
     */
    val emptyContent: @Composable () -> Unit = {
    }

    val editorWorkingText: @Composable () -> Unit = {
        Text(stringResource(R.string.editor_working))
    }

    val aiBulkPrivacyTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.ai_bulk_privacy_title))
    }

    /**
     * With RowScope as receiver, this can only be passed where content is composed inside a row,
     * such as button content; a slot taking a plain lambda will not accept it.
     */
    val aiContinueButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ai_continue))
    }

    /**
     * Several entries render the same string, such as cancel, import_preview or ai_bulk_add_skill,
     * yet each is its own instance, so editing one label leaves the others unchanged.
     */
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    val importRebuildTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.import_rebuild_title))
    }

    val importRebuildMessage: @Composable () -> Unit = {
        Text(stringResource(R.string.import_rebuild_message))
    }

    val importPreviewButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.import_preview))
    }

    val cancelDialogButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * The auto-mirrored arrow flips under right-to-left layouts, and the back string gives
     * accessibility services a description for the icon.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }

    val importEditSourceButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.import_edit_source))
    }

    /**
     * LazyItemScope as receiver makes this usable only as the body of an item in a lazy list.
     */
    val aiBulkNoEventsItem: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.ai_bulk_no_events))
    }

    val importEditSourceRowButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.import_edit_source))
    }

    val importPreviewEmptyItem: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.import_preview_empty))
    }

    val achievementFieldText: @Composable () -> Unit = {
        Text(stringResource(R.string.achievement_field))
    }

    val skillsHintText: @Composable () -> Unit = {
        Text(stringResource(R.string.skills_hint))
    }

    val importRemoveRowButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.import_remove_row))
    }

    val aiBulkModeAiText: @Composable () -> Unit = {
        Text(stringResource(R.string.ai_bulk_mode_ai))
    }

    val aiBulkModeLocalText: @Composable () -> Unit = {
        Text(stringResource(R.string.ai_bulk_mode_local))
    }

    val importExampleText: @Composable () -> Unit = {
        Text(stringResource(R.string.import_example))
    }

    val aiRetryButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ai_retry))
    }

    val aiWithoutButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ai_without))
    }

    val importPreviousPreviewButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.import_previous_preview))
    }

    val cancelOutlinedButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    val importPreviewFilledButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.import_preview))
    }

    val achievementFieldLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.achievement_field))
    }

    val aiPreviewStoryText: @Composable () -> Unit = {
        Text(stringResource(R.string.ai_preview_story))
    }

    val aiBulkAddSkillButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ai_bulk_add_skill))
    }

    val aiBulkAddSkillButtonDialog: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ai_bulk_add_skill))
    }

    val cancelEditButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    val aiBulkAddSkillText: @Composable () -> Unit = {
        Text(stringResource(R.string.ai_bulk_add_skill))
    }

    val aiModelSearchText: @Composable () -> Unit = {
        Text(stringResource(R.string.ai_model_search))
    }
}

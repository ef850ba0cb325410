/*
 * Holds fixed composable lambdas for the timeline screen, each showing text read from string
 * resources. Each lambda is built once, when the object initializes.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.brareren.everdone.R

object ComposableSingletonsTimelineScreenKt {
    /**
     * The RowScope receiver lets this lambda fill row-scoped content slots, such as a button's
     * content.
     */
    internal val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.close)
        )
    }

    internal val chooseYearTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.timeline_choose_year)
        )
    }

    /**
     * The LazyItemScope receiver makes this usable as lazy-list item content; padding adds
     * vertical space only, with zero horizontal inset.
     */
    internal val timelineHeader: @Composable LazyItemScope.() -> Unit = {
        MainScreenHeader(
            stringResource(R.string.nav_timeline),
            Modifier.padding(
                start = 0.dp,
                top = 24.dp,
                end = 0.dp,
                bottom = 16.dp
            )
        )
    }

    internal val throughoutYearLabel: @Composable LazyItemScope.() -> Unit = {
        TimelineSectionLabel(
            stringResource(R.string.timeline_throughout_year),
            true
        )
    }
}

package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import net.brareren.everdone.R

/**
 * Each lambda is stored once in this object, so every use shares one instance instead of
 * allocating a new one.
 */
object ComposableSingletonsTimelineScreenKt {
    /**
     * The RowScope receiver limits this to slots whose content runs inside a Row.
     */
    internal val lambda_263424342: @Composable RowScope.() -> Unit = {
        Text(
            androidx.compose.ui.res.stringResource(R.string.close)
        )
    }

    internal val lambda_1670570161: @Composable () -> Unit = {
        Text(
            androidx.compose.ui.res.stringResource(R.string.timeline_choose_year)
        )
    }

    /**
     * Only vertical spacing is added here, 24dp above and 16dp below, with no horizontal inset.
     */
    internal val lambda_1066156482: @Composable LazyItemScope.() -> Unit = {
        MainScreenHeader(
            androidx.compose.ui.res.stringResource(R.string.nav_timeline),
            androidx.compose.ui.Modifier.padding(
                start = 0.dp,
                top = 24.dp,
                end = 0.dp,
                bottom = 16.dp
            )
        )
    }

    internal val lambda_2014070813: @Composable LazyItemScope.() -> Unit = {
        TimelineSectionLabel(
            androidx.compose.ui.res.stringResource(R.string.timeline_throughout_year),
            true
        )
    }
}

/*
 * Renders one clickable rounded card for a favorite achievement in a lazy list, picking the entry
 * by index and handing its inner layout to FavoriteDetailsContent with the given locale.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import net.brareren.everdone.domain.AchievementWithDetails
import java.util.Locale

/**
 * Implements the composable item-lambda type directly, so an instance can be passed wherever lazy
 * list item content is expected.
 */
internal class FavoriteItemContent(
    private val items: List<AchievementWithDetails>,
    private val onOpen: (AchievementWithDetails) -> Unit,
    private val locale: Locale,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the list asks for an index outside items.
        val details = items[index]
        // Keyed on both values, so the click lambda survives recomposition and is rebuilt only
        // when the callback or entry changes.
        val onClick = remember(onOpen, details) { { onOpen(details) } }

        Surface(
            onClick = onClick,
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("profile-favorite-${details.id}"),
            content = { FavoriteDetailsContent(details, locale) },
        )
    }
}

/*
 * Draws one direction row of the taxonomy list by index: its name as headline, its parent's name
 * beneath, and a click that stores the whole category in the shared selected state, which opens
 * the screen's action dialog for it.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import net.brareren.everdone.data.CategoryEntity

/**
 * Holds the filtered rows to index into, the shared selection to write, and the full list that
 * parents are looked up in.
 */
class TaxonomyCategoryItemContent(
    private val items: List<CategoryEntity>,
    private val selected: MutableState<Any?>,
    private val categories: List<CategoryEntity>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must lie within items, or the list access throws; the click handler is remembered
        // per state and category.
        val category = items[index]
        // Supporting text is the parent's name looked up in categories; a parent id with no match
        // is left out.
        ListItem(
            headlineContent = { Text(category.name) },
            supportingContent = {
                Text(listOfNotNull(categories.firstOrNull { it.id == category.parentId }?.name).joinToString(" · "))
            },
            modifier = Modifier
                .testTag("taxonomy-category-${category.id}")
                .clickable(
                    onClick = remember(selected, category) { { selected.value = category } },
                ),
        )
    }
}

/*
 * Renders one row of the categories sheet inside a lazy list and runs the tap that follows.
 * CategoryListItem is called with an index under a LazyItemScope, looks up the summary and gets a
 * tint and an icon key from the appearance map. It then fills a Material3 ListItem's slots with
 * the small composables below. A tap goes through a remembered CategoryOnClick, which calls
 * onFocus and then writes false into the showCategories state shared with the caller.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import net.brareren.everdone.R
import net.brareren.everdone.data.NodeAppearanceEntity
import net.brareren.everdone.domain.CategorySummary

// Row of the categories sheet; tapping it focuses the category and uses
// `showCategories` to control the sheet.
internal class CategoryListItem(
    private val items: List<CategorySummary>,
    private val appearances: Map<String, NodeAppearanceEntity>,
    private val onFocus: (CategorySummary) -> Unit,
    private val showCategories: MutableState<Boolean>,
    private val glyphs: Map<String, String>,
) {
    /**
     * As an operator extension on LazyItemScope, it can only be called with that scope as
     * receiver, as inside a lazy list's item content.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws IndexOutOfBoundsException for an index outside items, so the lazy list must be
        // sized from this same list.
        val cs = items[index]
        val tintColor = branchColor(cs, appearances)
        val iconKey = categoryMapIconKey(cs, appearances)
        val itemColors = ListItemDefaults.colors(containerColor = Color.Transparent)
        // The tag embeds the category id, so id "c1" gives "sheet-category:c1" and tests can find
        // one row.
        val itemModifier = Modifier
            .fillMaxWidth()
            .testTag("sheet-category:${cs.category.id}")
        // A new CategoryOnClick is built only when onFocus or cs changes; showCategories is not a
        // key, so a different state object passed later keeps the old handler.
        val itemOnClick = remember(onFocus, cs) {
            CategoryOnClick(onFocus, cs, showCategories)
        }
        // The click is applied after fillMaxWidth, so the whole row width responds to taps.
        val itemClickModifier = itemModifier.clickable(onClick = itemOnClick)
        ListItem(
            headlineContent = { CategoryHeadline(cs) },
            supportingContent = { CategorySupporting(cs) },
            leadingContent = { CategoryLeading(iconKey, glyphs, tintColor) },
            trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
            modifier = itemClickModifier,
            colors = itemColors,
        )
        // Every row gets a divider, the last included, in the outline color at 18% alpha.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.18f),
        )
    }
}

/**
 * Hands the category on, then closes the sheet.
 */
internal class CategoryOnClick(
    private val onFocus: (CategorySummary) -> Unit,
    private val category: CategorySummary,
    private val showCategories: MutableState<Boolean>,
) : () -> Unit {
    /**
     * onFocus runs first, so if it throws, the sheet is never hidden.
     */
    override fun invoke() {
        onFocus(category)
        showCategories.value = false
    }
}

@Composable
internal fun CategoryHeadline(category: CategorySummary) = Text(category.category.name)

/**
 * The evidence count is passed as the format argument of the string resource.
 */
@Composable
internal fun CategorySupporting(category: CategorySummary) =
    Text(stringResource(R.string.skills_evidence_count, category.evidenceCount))

/**
 * Passes the key, tint and glyph map to NodeIcon in that order.
 */
@Composable
internal fun CategoryLeading(iconKey: String, glyphs: Map<String, String>, tint: Color) = NodeIcon(iconKey, tint, glyphs)

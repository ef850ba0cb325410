package net.brareren.everdone.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import net.brareren.everdone.data.CategoryEntity

class TaxonomyItems77Default4(
    private val items: List<CategoryEntity>,
    private val selectedDelegate: MutableState<Any?>,
    private val categories: List<CategoryEntity>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        val category = items[index]
        // Supporting text joins the non-null parts with " · ": slug, colour name, then the
        // parent's name looked up in categories. A parent id with no match is left out. For
        // example, slug "a", no colour and parent "B" give "a · B".
        ListItem(
            headlineContent = { Text(category.name) },
            supportingContent = {
                Text(listOfNotNull(category.slug, category.colorName, categories.firstOrNull { it.id == category.parentCategoryId }?.name).joinToString(" · "))
            },
            modifier = Modifier
                .testTag("taxonomy-category-${category.id}")
                .clickable(
                    onClick = remember(selectedDelegate, category) { { selectedDelegate.value = category } },
                ),
        )
    }
}

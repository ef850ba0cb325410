/*
 * Draws one entry of a vertical timeline inside a lazy list: a narrow rail with a dot and a
 * connecting line, next to a clickable card. An instance holds the entity list and a click
 * callback, and invoke renders the entry at a given index. The card's contents come from
 * TimelineCardContent. A tap on the card passes that same entity to onOpen.
 */
package net.brareren.everdone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.brareren.everdone.data.AchievementEntity

internal class TimelineItemContent(
    private val items: List<AchievementEntity>,
    private val onOpen: (AchievementEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws; nothing here clamps it.
        val item = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Timeline rail: a dot followed by a connecting line
            Column(
                modifier = Modifier.width(30.dp).height(104.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The dot comes first so the line starts below it and runs toward the next row's
                // dot.
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .background(MaterialTheme.colorScheme.primary, CircleShape)
                )
                // Weight fills what is left of the fixed 104dp column after the 9dp dot, so the
                // line is 95dp tall.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .weight(1f)
                        .background(MaterialTheme.colorScheme.outline)
                )
            }
            // Weight gives the card all row width left after the 30dp rail; the bottom padding
            // spaces it from the next entry.
            ElevatedCard(
                shape = RoundedCornerShape(14.dp),
                colors =
                    CardDefaults.elevatedCardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    ),
                onClick = { onOpen(item) },
                modifier = Modifier
                    .weight(1f)
                    .padding(bottom = 12.dp),
            ) { TimelineCardContent(item) }
        }
    }
}

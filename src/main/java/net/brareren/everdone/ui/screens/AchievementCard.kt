/*
 * Draws one achievement as a clickable card row: an optional cover thumbnail with its saved
 * framing, a text column with title, locale-formatted date, category path and skills, and a
 * favourite button at the right end. Tapping the card and tapping the heart go to two separate
 * callbacks from the caller, and the card keeps no state of its own. Test tags include the
 * achievement id, so each card and its heart can be found one by one.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.brareren.everdone.R
import net.brareren.everdone.domain.AchievementWithDetails

/**
 * One achievement in the collection: its photo, if it has one, title, date, direction and skills,
 * and the favourite toggle.
 */
@Composable
fun AchievementCard(item: AchievementWithDetails, onClick: () -> Unit, onToggleFavorite: () -> Unit) {
    // The first locale of the current configuration formats the date, so dates follow the device's
    // first preferred language and change when the configuration does.
    val locale = LocalConfiguration.current.locales[0]
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().testTag("achievement-${item.id}")) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The thumbnail is drawn only when a bitmap comes back; with null, nothing takes its
            // place and the text column starts at the card's padding.
            rememberAchievementBitmap(item.coverUri)?.let { bitmap ->
                FocalPhotoImage(bitmap, Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)), item.achievement.photoTransform)
            }
            // weight(1f) gives the text column all the width the thumbnail and the heart leave
            // over, which keeps the heart pinned to the right edge even with long titles.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                item.achievement.date?.let { Text(it.format(locale), style = MaterialTheme.typography.bodySmall) }
                CategoryPath(item.categoryPathString)
                // With no skills, no empty line is added under the category path.
                if (item.skills.isNotEmpty()) {
                    Text(item.skillNames.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The selected semantics exposes the favourite state to accessibility services and
            // tests; the content description is the same in both states. A favourite shows the
            // filled heart in the primary colour, otherwise the outline heart in onSurfaceVariant.
            IconButton(onClick = onToggleFavorite, modifier = Modifier.testTag("favorite-${item.id}").semantics { selected = item.favorite }) {
                Icon(
                    if (item.favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = stringResource(R.string.favorite),
                    tint = if (item.favorite) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

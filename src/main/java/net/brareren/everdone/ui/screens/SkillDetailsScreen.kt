package net.brareren.everdone.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.brareren.everdone.R
import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.AppearanceKeys
import net.brareren.everdone.data.NodeAppearanceEntity
import net.brareren.everdone.domain.SkillSummary
import net.brareren.everdone.domain.SkillsReadModel

/**
 * One skill: its counts, the directions it was shown in and the achievements that show it. A null
 * skill (an unknown id) shows the bar alone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SkillDetailsScreen(
    skill: SkillSummary?,
    model: SkillsReadModel,
    nodeAppearances: List<NodeAppearanceEntity>,
    onClose: () -> Unit,
    onAchievementClick: (Long) -> Unit,
    onCategoryClick: (Long) -> Unit,
    onSaveAppearance: (NodeAppearanceEntity) -> Unit,
) {
    val appearances = remember(nodeAppearances) { nodeAppearances.associateBy { it.nodeId } }
    val context = LocalContext.current
    val glyphs = remember(context) { glyphs(context) }
    var customizing by rememberSaveable { mutableStateOf(false) }
    val color = skill?.let { skillColor(it, model, appearances) } ?: MaterialTheme.colorScheme.primary
    val iconKey = skill?.let { appearances[AppearanceKeys.skill(it.skill.id)]?.iconKey } ?: "verified"
    if (customizing && skill != null) {
        NodeAppearanceDialog(AppearanceKeys.skill(skill.skill.id), iconKey, color, { customizing = false }) {
            onSaveAppearance(it)
            customizing = false
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(skill?.skill?.name.orEmpty()) },
                navigationIcon = {
                    IconButton(onClick = onClose, modifier = Modifier.testTag("skill-back"), content = ComposableSingletonsSkillsScreen.skillBackIcon)
                },
                actions = {
                    if (skill != null) {
                        IconButton(onClick = { customizing = true }, modifier = Modifier.testTag("skill-customize"), content = ComposableSingletonsSkillsScreen.skillCustomizeIcon)
                    }
                },
            )
        },
    ) { padding ->
        if (skill == null) return@Scaffold
        LazyColumn(Modifier.fillMaxSize().testTag("skill-details"), contentPadding = padding) {
            item {
                DetailsHeader(iconKey, color, glyphs, stringResource(R.string.skills_evidence_count, skill.evidenceCount), skill.firstEvidenceYear)
            }
            if (skill.relatedCategories.isNotEmpty()) {
                item { SectionTitle(ComposableSingletonsSkillsScreen.relatedDirectionsTitle) }
                items(skill.relatedCategories, key = { "category:${it.id}" }) { category ->
                    val summary = model.category(category.id)
                    ListItem(
                        headlineContent = { Text(category.name) },
                        supportingContent = summary?.let { { Text(stringResource(R.string.skills_evidence_count, it.evidenceCount)) } },
                        leadingContent = summary?.let { { NodeIcon(categoryMapIconKey(it, appearances), branchColor(it, appearances), glyphs) } },
                        modifier = Modifier.testTag("skill-category:${category.id}").clickable { onCategoryClick(category.id) },
                    )
                }
            }
            item { SectionTitle(ComposableSingletonsSkillsScreen.evidenceTitle) }
            items(skill.evidence, key = { "achievement:${it.achievement.id}" }) { evidence ->
                AchievementRow(evidence.achievement, evidence.category?.name, onAchievementClick)
            }
        }
    }
}

/**
 * A section title of the details screens, set in from the edge like the list rows.
 */
@Composable
internal fun LazyItemScope.SectionTitle(title: @Composable LazyItemScope.() -> Unit) =
    Box(Modifier.padding(start = 16.dp, top = 20.dp, bottom = 4.dp)) { title() }

/**
 * The node's icon with its counts and, when known, the year of its first achievement.
 */
@Composable
internal fun DetailsHeader(iconKey: String, color: Color, glyphs: Map<String, String>, counts: String, since: Int?) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        NodeIcon(iconKey, color, glyphs)
        Column {
            Text(counts, style = MaterialTheme.typography.titleMedium)
            since?.let {
                Text(stringResource(R.string.skills_story_since, it), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * An achievement of a details list: title, date and, when given, its direction.
 */
@Composable
internal fun AchievementRow(
    achievement: AchievementEntity,
    direction: String?,
    onOpen: (Long) -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    val locale = LocalContext.current.resources.configuration.locales[0]
    val date = achievement.date?.format(locale) ?: stringResource(R.string.date_unknown)
    ListItem(
        headlineContent = { Text(achievement.title) },
        supportingContent = { Text(listOfNotNull(date, direction).joinToString(" · ")) },
        trailingContent = trailing,
        modifier = Modifier.testTag("evidence:${achievement.id}").clickable { onOpen(achievement.id) },
    )
}

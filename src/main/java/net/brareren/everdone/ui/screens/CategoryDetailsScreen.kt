/*
 * Shows one category from a CategorySummary in a single LazyColumn: an optional path row, a header
 * with its icon, colour and counts, its skills and its achievements. Saved node appearances are
 * indexed by node id and looked up for the category and for each skill, with the category's branch
 * colour as the fallback. A customise action opens NodeAppearanceDialog for the category and hands
 * the result to onSaveAppearance. A null category gives a top bar with an empty title, no actions
 * and no content.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import net.brareren.everdone.R
import net.brareren.everdone.data.AchievementEntity
import net.brareren.everdone.data.AppearanceKeys
import net.brareren.everdone.data.NodeAppearanceEntity
import net.brareren.everdone.data.TaxonomyNames
import net.brareren.everdone.domain.CategorySummary

/**
 * One direction: its path and counts, its skills and its achievements, each of which can be
 * marked a favourite. A null category (an unknown id) shows the bar alone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryDetailsScreen(
    category: CategorySummary?,
    nodeAppearances: List<NodeAppearanceEntity>,
    onBack: () -> Unit,
    onOpenSkill: (Long) -> Unit,
    onOpenAchievement: (Long) -> Unit,
    onUpdateAchievement: (AchievementEntity) -> Unit,
    onSaveAppearance: (NodeAppearanceEntity) -> Unit,
) {
    // Indexed by nodeId and rebuilt only when the list changes; if two entries share a nodeId,
    // associateBy keeps the last.
    val appearances = remember(nodeAppearances) { nodeAppearances.associateBy { it.nodeId } }
    val context = LocalContext.current
    // The glyph table is built once per context.
    val glyphs = remember(context) { glyphs(context) }
    var customizing by rememberSaveable { mutableStateOf(false) }
    // The dialog opens on the category's current icon and colour; saving passes the result up
    // before closing.
    if (customizing && category != null) {
        NodeAppearanceDialog(
            AppearanceKeys.category(category.category.id),
            categoryMapIconKey(category, appearances),
            branchColor(category, appearances),
            { customizing = false },
        ) {
            onSaveAppearance(it)
            customizing = false
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(category?.category?.name.orEmpty()) },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("category-back"), content = ComposableSingletonsSkillsScreen.categoryBackIcon)
                },
                actions = {
                    if (category != null) {
                        IconButton(onClick = { customizing = true }, modifier = Modifier.testTag("category-customize"), content = ComposableSingletonsSkillsScreen.categoryCustomizeIcon)
                    }
                },
            )
        },
    ) { padding ->
        if (category == null) return@Scaffold
        // Computed once here and used both for the header and as the icon colour of any skill
        // without its own appearance.
        val color = branchColor(category, appearances)
        LazyColumn(Modifier.fillMaxSize().testTag("category-details"), contentPadding = padding) {
            // The names of the path entries are joined by TaxonomyNames.path; with a single entry
            // the row is left out.
            if (category.path.size > 1) {
                item { ListItem(headlineContent = { Text(TaxonomyNames.path(category.path.map { it.name })) }) }
            }
            item {
                // The counts string takes the evidence count first and the number of skills
                // second.
                DetailsHeader(
                    categoryMapIconKey(category, appearances),
                    color,
                    glyphs,
                    stringResource(R.string.skills_category_counts, category.evidenceCount, category.skills.size),
                    category.firstEvidenceYear,
                )
            }
            if (category.skills.isNotEmpty()) {
                item { SectionTitle(ComposableSingletonsSkillsScreen.relevantSkillsTitle) }
                // Keys carry a skill: or achievement: prefix so a skill and an achievement with
                // the same id cannot clash in the one LazyColumn.
                items(category.skills, key = { "skill:${it.skill.id}" }) { skill ->
                    val appearance = appearances[AppearanceKeys.skill(skill.skill.id)]
                    // A skill with no saved appearance shows the verified icon in the category
                    // colour; one with an appearance uses its icon and its colorArgb converted to
                    // an Int colour.
                    ListItem(
                        headlineContent = { Text(skill.skill.name) },
                        supportingContent = { Text(stringResource(R.string.skills_evidence_count, skill.evidenceCount)) },
                        leadingContent = { NodeIcon(appearance?.iconKey ?: "verified", appearance?.let { Color(it.colorArgb.toInt()) } ?: color, glyphs) },
                        modifier = Modifier.testTag("category-skill:${skill.skill.id}").clickable { onOpenSkill(skill.skill.id) },
                    )
                }
            }
            // This title shows even when the category has no achievements, unlike the skills
            // section.
            item { SectionTitle(ComposableSingletonsSkillsScreen.highlightsTitle) }
            items(category.achievements, key = { "achievement:${it.id}" }) { achievement ->
                AchievementRow(achievement, null, onOpenAchievement) {
                    // The achievement is passed up as it is; the star only reflects its current
                    // favourite flag.
                    IconButton(onClick = { onUpdateAchievement(achievement) }, modifier = Modifier.testTag("favorite:${achievement.id}")) {
                        Icon(
                            if (achievement.favorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                            contentDescription = stringResource(R.string.favorite),
                        )
                    }
                }
            }
        }
    }
}

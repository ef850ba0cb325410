/*
 * Draws a skills map: one center node for the profile or the focused category, with category
 * branches, skill nodes and "+N" overflow nodes around it, joined by drawn connector lines. Data
 * moves in one direction: SkillsReadModel goes to SkillsMapPlan.build, which picks the visible
 * branches and the hidden overflow, then to SkillsMapLayout.build, which gives node rectangles and
 * connector points in dp, and then to a Canvas under absolutely offset node composables. Taps go
 * out through onFocus, onSkill and onCategoryDetails, and the caller sends back a new focusId. Two
 * bottom sheets, toggled by local MutableState holders, list every direction and every direct
 * skill, hidden ones included.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.brareren.everdone.R
import net.brareren.everdone.data.AppearanceKeys
import net.brareren.everdone.data.NodeAppearanceEntity
import net.brareren.everdone.domain.CategorySummary
import net.brareren.everdone.domain.SkillSummary
import net.brareren.everdone.domain.SkillsReadModel

/**
 * Uses the icon key from the category's entry in appearances, looked up under
 * AppearanceKeys.category(id). When that lookup gives no icon key, it falls back to
 * defaultNodeIconKey of the category name. Both the center node and the category nodes get their
 * icon here.
 */
internal fun categoryMapIconKey(
    category: CategorySummary,
    appearances: Map<String, NodeAppearanceEntity>,
): String = appearances[AppearanceKeys.category(category.category.id)]?.iconKey
    ?: defaultNodeIconKey(category.category.name)

/**
 * Builds the plan and layout from the model and the current focus, then composes the breadcrumb
 * row, the map box and an empty-state message inside one vertically scrolling column. The two
 * sheets are composed ahead of the column and appear only while their flags are set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SkillsMap(
    profileName: String,
    focusId: Long?,
    model: SkillsReadModel,
    appearances: Map<String, NodeAppearanceEntity>,
    onFocus: (Long?) -> Unit,
    onSkill: (Long) -> Unit,
    onCategoryDetails: (Long) -> Unit,
) {
    // The focus resolves only when focusId names a category that model.category finds and that has
    // evidence. An unknown id, or a category with evidenceCount 0, leaves focus null. The
    // breadcrumbs, the focused center label and the details button then disappear, although the
    // plan below is still built from the raw focusId.
    val focus = focusId?.let(model::category)?.takeIf { it.evidenceCount > 0 }
    // Keyed on model and focusId, so the plan is rebuilt only when one of them changes, not on
    // every recomposition.
    val plan = remember(model, focusId) { SkillsMapPlan.build(model, focusId) }
    val context = LocalContext.current
    // Resolved once per Context and handed to every node and list row, which use it to turn icon
    // keys into glyphs.
    val glyphs = remember(context) { glyphs(context) }
    // The focused category's branch color, or the theme primary at the root. It is the default
    // color for the center node, for connectors that do not end at a category, and for the skill
    // sheet rows.
    val accent = focus?.let { branchColor(it, appearances) }
        ?: MaterialTheme.colorScheme.primary
    // The flag is kept as a MutableState holder, not only as a delegated var, because the holder
    // itself is passed to CategoryListItem so the row can read or change whether the sheet is
    // shown.
    val showCategoriesState = remember { mutableStateOf(false) }
    var showCategories by showCategoriesState
    // Same arrangement as the category sheet flag, but shared with SkillListItem.
    val showSkillsState = remember { mutableStateOf(false) }
    var showSkills by showSkillsState
    // Starts at 1f, but the LaunchedEffect below also runs on the first composition, so the map
    // fades in on first display too.
    val reveal = remember { Animatable(1f) }

    // On each focusId change, this snaps the map's alpha to 0.25 and tweens it back to 1 over 220
    // ms. A change during the tween cancels this coroutine and starts again from 0.25.
    LaunchedEffect(focusId) {
        reveal.snapTo(0.25f)
        reveal.animateTo(1f, tween(220))
    }

    if (showCategories) {
        ModalBottomSheet(
            onDismissRequest = { showCategories = false },
            containerColor = MaterialTheme.colorScheme.surface,
            dragHandle = { BottomSheetDefaults.DragHandle() },
        ) {
            Text(
                stringResource(R.string.skills_directions),
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            LazyColumn(contentPadding = PaddingValues(bottom = 32.dp)) {
                // Visible branch categories come first, in map order, followed by the hidden ones,
                // so the sheet lists every direction of the current level.
                val categories = plan.branches.map(SkillsMapBranch::category) + plan.hiddenCategories
                val row = CategoryListItem(categories, appearances, { onFocus(it.category.id) }, showCategoriesState, glyphs)
                // Rows are keyed by category id. LazyColumn rejects duplicate keys, so an id must
                // not appear both among the branches and among the hidden categories. Each index
                // is rendered by calling row with that index.
                items(categories.size, { categories[it].category.id }, CategoryItemContentType({ null }, categories)) { with(row) { invoke(it) } }
            }
        }
    }

    if (showSkills) {
        ModalBottomSheet(
            onDismissRequest = { showSkills = false },
            containerColor = MaterialTheme.colorScheme.surface,
            dragHandle = { BottomSheetDefaults.DragHandle() },
        ) {
            Text(
                stringResource(R.string.skills_relevant),
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            LazyColumn(contentPadding = PaddingValues(bottom = 32.dp)) {
                // Visible direct skills first, then the hidden ones. Keys come from skill ids
                // through SkillItemKey, so the same uniqueness rule applies.
                val skills = plan.directSkills + plan.hiddenDirectSkills
                val row = SkillListItem(skills, appearances, accent, { onSkill(it.skill.id) }, showSkillsState, glyphs)
                items(skills.size, SkillItemKey({ it.skill.id }, skills), SkillItemContentType({ null }, skills)) { with(row) { invoke(it) } }
            }
        }
    }

    // The breadcrumb, the map and the empty messages scroll together. The map's height comes from
    // the layout, not from the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (focus != null) {
            // Scrolls horizontally, so a deep path stays on one line instead of wrapping.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The first crumb always returns to the root by sending null. A blank profile name
                // falls back to the generic character label.
                TextButton(onClick = { onFocus(null) }) {
                    Text(profileName.ifBlank { stringResource(R.string.skills_character) })
                }
                // Each category in the focus path gets a chevron and a button that refocuses the
                // map on that category.
                focus.path.forEach { category ->
                    Icon(Icons.Default.ChevronRight, null, modifier = Modifier.size(18.dp))
                    TextButton(onClick = { onFocus(category.id) }) { Text(category.name, maxLines = 1) }
                }
            }
        }

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        ) {
            // The map width is capped at 520 dp. On a 600 dp wide screen, maxWidth is 568 (after 2
            // × 16 dp padding), so the layout gets 520 and is centered at the top. On a 360 dp
            // screen it gets 328. The layout is rebuilt when plan or maxWidth changes.
            val layout = remember(plan, maxWidth) {
                SkillsMapLayout.build(plan, minOf(maxWidth.value, 520f))
            }
            // The reveal alpha is applied to this box, so the connectors and all nodes fade
            // together.
            Box(
                modifier = Modifier
                    .width(layout.width.dp)
                    .height(layout.height.dp)
                    .align(Alignment.TopCenter)
                    .alpha(reveal.value),
            ) {
                // Composed first inside the Box, so the connectors are drawn beneath the node
                // composables placed after it.
                Canvas(modifier = Modifier.matchParentSize()) {
                    layout.connectors.forEach { connector ->
                        val target = layout.nodes.first { it.key == connector.to }
                        // A connector into a category node takes that branch's color, falling back
                        // to accent if no visible branch matches. All other connectors, including
                        // those into skill nodes, use accent.
                        val color = when (target.kind) {
                            MapNodeKind.CATEGORY -> plan.branches.find { it.category.category.id == target.referenceId }
                                ?.let { branchColor(it.category, appearances) }
                                ?: accent

                            else -> accent
                        }
                        // Layout points are in dp, but Path works in pixels, so each point is
                        // converted with the current density.
                        val pixelPoints = connector.points.map { point ->
                            Offset(point.x.dp.toPx(), point.y.dp.toPx())
                        }
                        val path = Path().apply {
                            moveTo(pixelPoints.first().x, pixelPoints.first().y)
                            // Two points give a straight segment. Otherwise the path reads indexes
                            // 1 and 2 and the last point, so it needs at least three points, and
                            // any points between index 2 and the last are not passed through.
                            if (pixelPoints.size == 2) {
                                lineTo(pixelPoints.last().x, pixelPoints.last().y)
                            } else {
                                // Rounded corners at both bends of the elbow connector.
                                val corner = 7.dp.toPx()
                                val elbow = pixelPoints[1]
                                val next = pixelPoints[2]
                                // Picks the direction of the horizontal run, +1 toward the right
                                // and -1 otherwise, so both corner curves bend the right way.
                                val horizontal = if (next.x > elbow.x) 1f else -1f
                                lineTo(elbow.x, elbow.y - corner)
                                quadraticTo(elbow.x, elbow.y, elbow.x + corner * horizontal, elbow.y)
                                lineTo(next.x - corner * horizontal, next.y)
                                quadraticTo(next.x, next.y, next.x, next.y + corner)
                                lineTo(pixelPoints.last().x, pixelPoints.last().y)
                            }
                        }
                        drawPath(
                            path = path,
                            color = color.copy(alpha = 0.30f),
                            style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                        )
                    }
                }

                // Each placement is offset and sized in dp inside the map box. Its kind decides
                // which node composable draws it.
                layout.nodes.forEach { placement ->
                    val modifier = Modifier
                        .offset(placement.x.dp, placement.y.dp)
                        .size(placement.width.dp, placement.height.dp)
                    when (placement.kind) {
                        MapNodeKind.CENTER -> CenterMapNode(
                            profileName = profileName,
                            summary = focus,
                            accent = accent,
                            appearances = appearances,
                            glyphs = glyphs,
                            modifier = modifier.testTag("skills-center"),
                            onCategoryDetails = onCategoryDetails,
                        )

                        MapNodeKind.CATEGORY -> {
                            // first throws unless every category placement refers to a visible
                            // branch of the plan.
                            val category = plan.branches.first { it.category.category.id == placement.referenceId }.category
                            CategoryMapNode(
                                summary = category,
                                accent = branchColor(category, appearances),
                                appearances = appearances,
                                glyphs = glyphs,
                                modifier = modifier.testTag("category:${category.category.id}"),
                                onClick = { onFocus(category.category.id) },
                            )
                        }

                        MapNodeKind.SKILL -> {
                            // A skill placement must carry a referenceId, or requireNotNull
                            // throws. If the model no longer knows that skill, only this placement
                            // is skipped.
                            val summary = model.skill(requireNotNull(placement.referenceId)) ?: return@forEach
                            // The parent is found from the connector that ends at this node. A
                            // parent key of the form "category:<id>" selects that branch's color.
                            // A skill hanging from the center, or with no connector, gets accent.
                            val parentKey = layout.connectors.firstOrNull { it.to == placement.key }?.from
                            val color = plan.branches.firstOrNull { "category:${it.category.category.id}" == parentKey }
                                ?.let { branchColor(it.category, appearances) }
                                ?: accent
                            SkillMapNode(
                                summary = summary,
                                accent = color,
                                appearances = appearances,
                                glyphs = glyphs,
                                modifier = modifier.testTag("skill:${summary.skill.id}"),
                                onClick = { onSkill(summary.skill.id) },
                            )
                        }

                        // Both overflow nodes for the current level open the matching bottom sheet
                        // instead of changing focus.
                        MapNodeKind.MORE_CATEGORIES -> MoreMapNode(
                            count = plan.hiddenCategories.size,
                            label = stringResource(R.string.skills_more_directions, plan.hiddenCategories.size),
                            modifier = modifier.testTag("skills-more-categories"),
                            onClick = { showCategories = true },
                        )

                        MapNodeKind.MORE_SKILLS -> MoreMapNode(
                            count = plan.hiddenDirectSkills.size,
                            label = stringResource(R.string.skills_more_skills, plan.hiddenDirectSkills.size),
                            modifier = modifier.testTag("skills-more-skills"),
                            onClick = { showSkills = true },
                        )

                        // A branch's own overflow node refocuses on that branch's category instead
                        // of opening a sheet.
                        MapNodeKind.BRANCH_MORE -> {
                            val branch = plan.branches.first { it.category.category.id == placement.referenceId }
                            MoreMapNode(
                                count = branch.hiddenSkillCount,
                                label = stringResource(R.string.skills_more_skills, branch.hiddenSkillCount),
                                modifier = modifier,
                                onClick = { onFocus(branch.category.category.id) },
                            )
                        }
                    }
                }
            }
        }

        // With no roots there is nothing to map. A focused category whose plan has no branches and
        // no direct skills, shown or hidden, shows the no-children message.
        if (model.roots.isEmpty()) {
            EmptySkills(stringResource(R.string.skills_empty))
        } else if (focus != null && plan.branches.isEmpty() && plan.directSkills.isEmpty() && plan.hiddenDirectSkills.isEmpty()) {
            EmptySkills(stringResource(R.string.skills_no_children))
        }
    }
}

/**
 * Shows the focused category's icon and name, or at the root a "person" icon and the profile name.
 * The background blends 16% of accent into the surface color.
 */
@Composable
private fun CenterMapNode(
    profileName: String,
    summary: CategorySummary?,
    accent: Color,
    appearances: Map<String, NodeAppearanceEntity>,
    glyphs: Map<String, String>,
    modifier: Modifier,
    onCategoryDetails: (Long) -> Unit,
) {
    val icon = summary?.let { categoryMapIconKey(it, appearances) } ?: "person"
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(30.dp),
        color = lerp(MaterialTheme.colorScheme.surface, accent, 0.16f),
        shadowElevation = 3.dp,
        border = BorderStroke(1.5.dp, accent.copy(alpha = 0.85f)),
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(start = 12.dp, end = if (summary == null) 12.dp else 34.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                NodeIcon(icon, accent, glyphs)
                Text(
                    text = summary?.category?.name ?: profileName.ifBlank { stringResource(R.string.skills_character) },
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The details button exists only when a category is focused, and it reports that
            // category's id.
            summary?.let { category ->
                IconButton(
                    onClick = { onCategoryDetails(category.category.id) },
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .size(48.dp),
                ) {
                    CategoryDetailsIcon()
                }
            }
        }
    }
}

/**
 * A tappable branch node. Its background is a lighter 7% accent blend, and its border is fainter
 * than the center node's.
 */
@Composable
private fun CategoryMapNode(
    summary: CategorySummary,
    accent: Color,
    appearances: Map<String, NodeAppearanceEntity>,
    glyphs: Map<String, String>,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val icon = categoryMapIconKey(summary, appearances)
    // The accessibility description joins the name with the formatted evidence count, so screen
    // readers hear both.
    val description = "${summary.category.name}, ${stringResource(R.string.skills_evidence_count, summary.evidenceCount)}"
    Surface(
        onClick = onClick,
        modifier = modifier.semantics { contentDescription = description },
        shape = RoundedCornerShape(26.dp),
        color = lerp(MaterialTheme.colorScheme.surface, accent, 0.07f),
        shadowElevation = 0.dp,
        border = BorderStroke(1.25.dp, accent.copy(alpha = 0.62f)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 7.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            NodeIcon(icon, accent, glyphs)
            Text(
                text = summary.category.name,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun SkillMapNode(
    summary: SkillSummary,
    accent: Color,
    appearances: Map<String, NodeAppearanceEntity>,
    glyphs: Map<String, String>,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // A per-skill appearance overrides the branch color with its own colorArgb, converted with
    // toInt() for Color(Int), and overrides the icon. Without one, the skill uses the passed
    // accent and the "verified" icon.
    val appearance = appearances[AppearanceKeys.skill(summary.skill.id)]
    val nodeAccent = appearance?.let { Color(it.colorArgb.toInt()) } ?: accent
    Surface(
        onClick = onClick,
        modifier = modifier.semantics { contentDescription = summary.skill.name },
        shape = RoundedCornerShape(30.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, nodeAccent.copy(alpha = 0.48f)),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 7.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 23 dp rounded square rotated 45° forms a tinted diamond behind the icon. Its
            // diagonal is about 32.5 dp (23 × √2), so its corners reach a little past this 28 dp
            // box.
            Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .size(23.dp)
                        .rotate(45f)
                        .background(nodeAccent.copy(alpha = 0.22f), RoundedCornerShape(5.dp)),
                )
                NodeIcon(appearance?.iconKey ?: "verified", nodeAccent, glyphs)
            }
            Spacer(Modifier.width(7.dp))
            // The weight gives the name all the width left after the icon and spacer, so long
            // names ellipsize after two lines instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = summary.skill.name,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Shows only "+count" on screen. The full localized label goes to accessibility, and the caller
 * decides what a tap does.
 */
@Composable
private fun MoreMapNode(
    count: Int,
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.semantics { contentDescription = label },
        shape = RoundedCornerShape(26.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.75f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)),
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = "+$count",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

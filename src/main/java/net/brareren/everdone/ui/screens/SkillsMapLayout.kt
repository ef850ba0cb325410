/*
 * Computes a fixed layout for a skills map from a plan and an available width. The layout has a
 * centred root node, then rows of direct skill nodes, then rows of category nodes, each with a
 * vertical stack of child skills below it. Every node also gets a connector to its parent. build
 * walks the plan once from top to bottom, moving a running y cursor down row by row and appending
 * placements and connectors in the same order. The final cursor gives the layout height.
 */
package net.brareren.everdone.ui.screens

import kotlin.math.max
import kotlin.math.min

internal data class SkillsMapLayout(
    val width: Float,
    val height: Float,
    val nodes: List<MapPlacement>,
    val connectors: List<MapConnector>,
) {
    companion object {
        fun build(plan: SkillsMapPlan, availableWidth: Float): SkillsMapLayout {
            // Widths below 240 are raised to 240, and anything under 300 gets one column. For
            // example, availableWidth 200 gives width 240, one column, categoryWidth min(128, 216)
            // = 128 and skillWidth 136.
            val width = availableWidth.coerceAtLeast(240f)
            val columns = if (width < 300f) 1 else 2
            val categoryWidth = min(128f, if (columns == 1) width - 24f else width / 2f - 12f)
            val skillWidth = if (columns == 1) min(136f, width - 24f) else min(136f, width / 2f - 12f)
            val nodes = mutableListOf<MapPlacement>()
            val connectors = mutableListOf<MapConnector>()
            val rootWidth = min(164f, width - 24f)
            val root = MapPlacement(
                key = "center",
                kind = MapNodeKind.CENTER,
                referenceId = plan.focus?.category?.id,
                x = (width - rootWidth) / 2f,
                y = 8f,
                width = rootWidth,
                height = 86f,
            )
            nodes += root
            // The cursor starts 30 below the root's bottom, at 8 + 86 + 30 = 124.
            var y = root.y + root.height + 30f

            // Single column or single item rows are centred; otherwise items go to the left or right quarter.
            fun xFor(index: Int, count: Int, nodeWidth: Float): Float {
                if (columns == 1 || count == 1) return (width - nodeWidth) / 2f
                // With width 360 and nodeWidth 136, index 0 gives x = 90 - 68 = 22 and index 1
                // gives x = 270 - 68 = 202.
                return if (index == 0) width * 0.25f - nodeWidth / 2f else width * 0.75f - nodeWidth / 2f
            }

            fun addNode(placement: MapPlacement, parent: MapPlacement) {
                nodes += placement
                // When the parent and child centres line up, the connector is a straight two-point
                // segment. Otherwise it is a four-point elbow that turns 12 above the child's top.
                val middleY = placement.y - 12f
                val points = if (parent.centerX == placement.centerX) {
                    listOf(parent.bottom, placement.top)
                } else {
                    listOf(
                        parent.bottom,
                        MapPoint(parent.centerX, middleY),
                        MapPoint(placement.centerX, middleY),
                        placement.top,
                    )
                }
                connectors += MapConnector(parent.key, placement.key, points)
            }

            // Hidden direct skills collapse into one "more-skills" entry. Its null id is what
            // selects the MORE_SKILLS kind and its smaller size.
            val directItems = buildList {
                plan.directSkills.forEach { add("skill:${it.skill.id}" to it.skill.id) }
                if (plan.hiddenDirectSkills.isNotEmpty()) {
                    add("more-skills" to null)
                }
            }
            val hasCategoryItems = plan.branches.isNotEmpty() || plan.hiddenCategories.isNotEmpty()
            directItems.chunked(columns).forEach { row ->
                row.forEachIndexed { index, (key, skillId) ->
                    val rowColumns = if (row.size == 1 && hasCategoryItems && columns == 2) 2 else row.size
                    val nodeWidth = if (skillId == null) 76f else skillWidth
                    val placement = MapPlacement(
                        key = key,
                        kind = if (skillId == null) MapNodeKind.MORE_SKILLS else MapNodeKind.SKILL,
                        referenceId = skillId,
                        x = xFor(index, rowColumns, nodeWidth),
                        y = y,
                        width = nodeWidth,
                        height = if (skillId == null) 52f else 60f,
                    )
                    addNode(placement, root)
                }
                y += 76f
            }
            // Each direct row took 76 of height, and 8 more separate the direct rows from the
            // category rows.
            if (directItems.isNotEmpty()) y += 8f

            val categoryItems = buildList {
                plan.branches.forEach { add(it.category.category.id) }
                if (plan.hiddenCategories.isNotEmpty()) add(null)
            }
            categoryItems.chunked(columns).forEach { row ->
                var rowBottom = y + 84f
                row.forEachIndexed { index, categoryId ->
                    val branch = categoryId?.let { id -> plan.branches.first { it.category.category.id == id } }
                    val categoryNode = MapPlacement(
                        key = if (categoryId == null) "more-categories" else "category:$categoryId",
                        kind = if (categoryId == null) MapNodeKind.MORE_CATEGORIES else MapNodeKind.CATEGORY,
                        referenceId = categoryId,
                        x = xFor(index, row.size, if (categoryId == null) 76f else categoryWidth),
                        y = y,
                        width = if (categoryId == null) 76f else categoryWidth,
                        height = if (categoryId == null) 52f else 84f,
                    )
                    addNode(categoryNode, root)
                    // Children start 18 below the category node and step down 76 each, which is a
                    // 60 height plus a 16 gap.
                    var childY = categoryNode.y + categoryNode.height + 18f
                    branch?.skills.orEmpty().forEach { child ->
                        val childNode = MapPlacement(
                            key = "skill:${child.skill.id}",
                            kind = MapNodeKind.SKILL,
                            referenceId = child.skill.id,
                            x = categoryNode.centerX - skillWidth / 2f,
                            y = childY,
                            width = skillWidth,
                            height = 60f,
                        )
                        addNode(childNode, categoryNode)
                        childY += 76f
                        // For a category at y 124, childY starts at 226. After one child it
                        // becomes 302, so rowBottom is max(208, 302) = 302.
                        rowBottom = max(rowBottom, childY)
                    }
                    if (branch != null && branch.hiddenSkillCount > 0) {
                        val hidden = MapPlacement(
                            key = "branch-more:${branch.category.category.id}",
                            kind = MapNodeKind.BRANCH_MORE,
                            referenceId = branch.category.category.id,
                            x = categoryNode.centerX - 38f,
                            y = childY,
                            width = 76f,
                            height = 52f,
                        )
                        addNode(hidden, categoryNode)
                        rowBottom = max(rowBottom, childY + 52f)
                    }
                }
                // The next row starts 26 below the tallest stack in this row.
                y = rowBottom + 26f
            }
            return SkillsMapLayout(
                width = width,
                height = max(y, root.y + root.height + 48f),
                nodes = nodes,
                connectors = connectors,
            )
        }
    }
}

/*
 * Renders one row of the skills sheet in a lazy list, together with its tap handling.
 * SkillListItem takes an index under a LazyItemScope, finds the skill's stored appearance and
 * picks a tint from it. It then builds a Material3 ListItem from the helper composables below.
 * Taps go through a remembered SkillOnClick, which hands the skill to onSkill and then sets the
 * shared showSkills state to false. A missing appearance falls back twice: to the accent for the
 * tint and to "verified" for the icon.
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
import net.brareren.everdone.data.AppearanceKeys
import net.brareren.everdone.data.NodeAppearanceEntity
import net.brareren.everdone.domain.SkillSummary

// Row of the skills sheet; tapping it selects the skill and uses `showSkills`
// to control the sheet.
internal class SkillListItem(
    private val sheetSkills: List<SkillSummary>,
    private val appearances: Map<String, NodeAppearanceEntity>,
    private val accent: Color,
    private val onSkill: (SkillSummary) -> Unit,
    private val showSkills: MutableState<Boolean>,
    private val glyphs: Map<String, String>,
) {
    /**
     * The LazyItemScope receiver limits calls to lazy-list item content.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside sheetSkills throws IndexOutOfBoundsException, so the list must be sized
        // from the same sheetSkills.
        val ss = sheetSkills[index]
        // The key is built from the skill id. The result is null when nothing is stored, and that
        // null drives both fallbacks.
        val skillAppearance = appearances[AppearanceKeys.skill(ss.skill.id)]
        // Committed marker color, or the focus accent when none is stored.
        val tintColor = skillAppearance?.let { Color(it.colorArgb.toInt()) } ?: accent
        val itemColors = ListItemDefaults.colors(containerColor = Color.Transparent)
        // A skill with id "s1" is tagged "sheet-skill:s1" for UI tests.
        val itemModifier = Modifier
            .fillMaxWidth()
            .testTag("sheet-skill:${ss.skill.id}")
        // Rebuilt only when onSkill or ss changes; a new showSkills instance alone does not
        // replace the handler.
        val itemOnClick = remember(onSkill, ss) {
            SkillOnClick(onSkill, ss, showSkills)
        }
        val itemClickModifier = itemModifier.clickable(onClick = itemOnClick)
        // The leading slot gets the raw appearance rather than a key, so SkillLeading picks the
        // icon fallback itself.
        ListItem(
            headlineContent = { SkillHeadline(ss) },
            supportingContent = { SkillSupporting(ss) },
            leadingContent = { SkillLeading(skillAppearance, tintColor, glyphs) },
            trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
            modifier = itemClickModifier,
            colors = itemColors,
        )
        // Draws a faint divider after each row, the last one included.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.18f),
        )
    }
}

/**
 * Hands the skill on, then closes the sheet.
 */
internal class SkillOnClick(
    private val onSkill: (SkillSummary) -> Unit,
    private val skill: SkillSummary,
    private val showSkills: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The skill is passed on before the sheet closes. An exception from onSkill leaves showSkills
     * unchanged.
     */
    override fun invoke() {
        onSkill(skill)
        showSkills.value = false
    }
}

/**
 * Shows the skill's name as the headline.
 */
@Composable
internal fun SkillHeadline(skill: SkillSummary) = Text(skill.skill.name)

/**
 * Fills the same evidence-count string resource used for categories with this skill's count.
 */
@Composable
internal fun SkillSupporting(skill: SkillSummary) =
    Text(stringResource(R.string.skills_evidence_count, skill.evidenceCount))

/**
 * The skill's chosen icon, as on the map; "verified" when none is stored.
 */
@Composable
internal fun SkillLeading(appearance: NodeAppearanceEntity?, tint: Color, glyphs: Map<String, String>) =
    NodeIcon(appearance?.iconKey ?: "verified", tint, glyphs)

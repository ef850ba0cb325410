package net.brareren.everdone.ui.screens

import net.brareren.everdone.domain.SkillSummary

// Maps a list index to the key of the skill at that position.
internal class SkillItemKey(
    private val key: (SkillSummary) -> Any,
    private val items: List<SkillSummary>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException; keys should differ between skills.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

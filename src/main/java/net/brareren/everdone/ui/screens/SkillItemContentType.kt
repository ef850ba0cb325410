package net.brareren.everdone.ui.screens

import net.brareren.everdone.domain.SkillSummary

// Maps a list index to the content type of the skill at that position.
internal class SkillItemContentType(
    private val contentType: (SkillSummary) -> Any?,
    private val items: List<SkillSummary>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, so items must be the same list the
     * rows are built from.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

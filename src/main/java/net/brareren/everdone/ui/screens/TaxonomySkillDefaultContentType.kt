package net.brareren.everdone.ui.screens

import net.brareren.everdone.data.SkillEntity

// Default content type: every item gets null.
object TaxonomySkillDefaultContentType : (SkillEntity) -> Nothing? {
    /**
     * Nothing has no instances, so null is the only possible result.
     */
    override fun invoke(item: SkillEntity): Nothing? = null
}

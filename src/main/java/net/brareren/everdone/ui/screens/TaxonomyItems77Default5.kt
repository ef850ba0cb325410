package net.brareren.everdone.ui.screens

import net.brareren.everdone.data.SkillEntity

// Default content type: every item gets null.
object TaxonomyItems77Default5 : Function1<SkillEntity, Void?> {
    /**
     * Void has no instances, so null is the only possible result.
     */
    override fun invoke(item: SkillEntity): Void? = null
}

package net.brareren.everdone.ui.screens

/** Default content type of the skill list items: always none. */
object AddSkillDefaultContentType : (Any) -> Nothing? {
    /**
     * Every item maps to null, so all rows share one content type.
     */
    override fun invoke(item: Any): Nothing? = null
}

package net.brareren.everdone.ui.screens

/** Maps a list index to the content type of the item at that position. */
class AddSkillItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; the type comes from the item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

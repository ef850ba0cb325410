package net.brareren.everdone.ui.screens

/** Maps a list index to the content type of the item at that position. */
class AiImportCardContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws if p1 is outside items; the type comes from the item.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}

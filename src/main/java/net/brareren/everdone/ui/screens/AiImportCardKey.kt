package net.brareren.everdone.ui.screens

/** Maps a list index to the key of the item at that position. */
class AiImportCardKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws if p1 is outside items; the key comes from the item.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}

package net.brareren.everdone.ui.screens

/** Maps a list index to the key of the item at that position. */
class AddSkillItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items; the key comes from the item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

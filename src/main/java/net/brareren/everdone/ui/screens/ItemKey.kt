/*
 * Resolves an index to its item's key; out-of-range indices throw.
 */
package net.brareren.everdone.ui.screens

class ItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Returns the key computed for the item at the given index; an out-of-range index throws.
 */
package net.brareren.everdone.ui.screens

internal class YearOnlyEventKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

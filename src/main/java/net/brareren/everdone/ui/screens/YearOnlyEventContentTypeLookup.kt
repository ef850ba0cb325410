/*
 * Returns the content type computed for the year-only item at the given index; an out-of-range
 * index throws.
 */
package net.brareren.everdone.ui.screens

internal class YearOnlyEventContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

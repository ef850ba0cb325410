/*
 * Turns an (index, item) key function into a lookup by list index.
 */
package net.brareren.everdone.ui.screens

class ImportItemKey<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}

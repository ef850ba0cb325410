package net.brareren.everdone.ui.screens

// Default per-item content type: no type for any item.
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so no item is told apart by type.
     */
    override fun invoke(item: Any?): Any? = null
}

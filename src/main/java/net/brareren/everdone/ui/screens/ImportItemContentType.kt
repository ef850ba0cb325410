package net.brareren.everdone.ui.screens

// Items carry no content type; the lookup only touches the item.
class ImportItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read still throws on an out-of-range index; every item reports null, one shared
        // content type.
        items[index]
        return null
    }
}

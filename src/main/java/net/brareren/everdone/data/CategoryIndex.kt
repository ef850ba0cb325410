/*
 * Indexes categories by id and by parent and name key, so child finds a named child and path lists
 * a category's ancestors root-first.
 */
package net.brareren.everdone.data

class CategoryIndex(categories: List<CategoryEntity>) {
    private val byId = categories.associateBy { it.id }
    /**
     * Duplicate pairs, like repeated top-level keys, keep the lowest id.
     */
    private val children = categories.groupBy { it.parentId to it.nameKey }
        .mapValues { (_, values) -> values.minBy { it.id } }

    fun child(parentId: Long?, name: String): CategoryEntity? = children[parentId to TaxonomyNames.key(name)]

    fun path(id: Long?): List<CategoryEntity> {
        if (id == null) return emptyList()
        val result = mutableListOf<CategoryEntity>()
        val visited = mutableSetOf<Long>()
        var current: CategoryEntity? = byId[id] ?: return emptyList()
        // Visited stops the walk on a parent cycle.
        while (current != null && visited.add(current.id)) {
            result += current
            current = current.parentId?.let(byId::get)
        }
        return result.asReversed()
    }
}

/*
 * Renames a category unless a sibling under the same parent already has the same name key. It
 * returns that sibling as the conflict, or null after storing the trimmed name and its key.
 */
package net.brareren.everdone.domain

import net.brareren.everdone.data.CategoryEntity
import net.brareren.everdone.data.TaxonomyNames

internal suspend fun renameCategory(
    repository: EverdoneRepository,
    id: Long,
    name: String,
): CategoryEntity? {
    require(TaxonomyNames.key(name).isNotEmpty()) { "Category name must not be blank" }
    val categories = repository.dao.allCategories()
    // An unknown id throws IllegalArgumentException.
    val current = requireNotNull(categories.find { it.id == id })
    val duplicate = categories.find {
        it.id != id && it.parentId == current.parentId && it.nameKey == TaxonomyNames.key(name)
    }
    if (duplicate != null) return duplicate
    repository.dao.renameCategory(id, name.trim(), TaxonomyNames.key(name))
    return null
}

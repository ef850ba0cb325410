/*
 * Builds string keys that name a category or skill, either stably by database id or in a legacy
 * form made from names, and maps a legacy key back to both forms. resolveLegacy reads a key
 * starting with skill: as a skill name and any other key as a category path, walking it level by
 * level from the root through CategoryIndex.
 */
package net.brareren.everdone.data

import java.util.Locale

object AppearanceKeys {
    const val CATEGORY_PREFIX = "category:"
    const val SKILL_PREFIX = "skill:"

    fun category(id: Long): String = "$CATEGORY_PREFIX$id"

    fun skill(id: Long): String = "$SKILL_PREFIX$id"

    fun legacyCategory(levels: List<String>): String = levels.joinToString("/")

    fun legacySkill(name: String): String =
        "$SKILL_PREFIX${name.trim().lowercase(Locale.ROOT)}"

    data class Resolution(
        val stableKey: String,
        val canonicalLegacyKey: String,
    )

    fun resolveLegacy(
        nodeId: String,
        categories: List<CategoryEntity>,
        skills: List<SkillEntity>,
    ): Resolution? {
        if (nodeId.isBlank()) return null
        if (nodeId.startsWith(SKILL_PREFIX)) {
            // Matching goes through TaxonomyNames.key, so the canonical key is built from the
            // stored name rather than the input spelling.
            val entity = skills.firstOrNull { it.nameKey == TaxonomyNames.key(nodeId.removePrefix(SKILL_PREFIX)) } ?: return null
            return Resolution(skill(entity.id), legacySkill(entity.name))
        }
        val index = CategoryIndex(categories)
        var parent: CategoryEntity? = null
        var parentId: Long? = null
        for (name in TaxonomyNames.pathLevels(nodeId)) {
            // Any level with no matching child under the current parent makes the whole path
            // unresolvable.
            val category = index.child(parentId, name) ?: return null
            parent = category
            parentId = category.id
        }
        /**
         * parent stays null only when pathLevels yields no levels.
         */
        val entity = parent ?: return null
        return Resolution(
            stableKey = category(entity.id),
            canonicalLegacyKey = legacyCategory(index.path(entity.id).map { it.name }),
        )
    }
}

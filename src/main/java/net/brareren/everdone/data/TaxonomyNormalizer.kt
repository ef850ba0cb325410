/*
 * Resolves category paths and skill names against the supplied rows, reusing a match by
 * case-insensitive key and otherwise creating an entity whose id is one above the largest id so
 * far. Created entities are cached, so repeated lookups return the same object, and newCategories
 * and newSkills list them in creation order.
 */
package net.brareren.everdone.data

class TaxonomyNormalizer(
    categories: List<CategoryEntity>,
    skills: List<SkillEntity>,
) {
    private val existingById = categories.associateBy(CategoryEntity::id)
    /**
     * Keyed by parent id and name key; when supplied rows collide, the lowest id wins.
     */
    private val existingChildren = categories
        .groupBy { it.parentId to it.nameKey }
        .mapValues { (_, values) -> values.minBy(CategoryEntity::id) }
    private val existingSkills = skills
        .groupBy(SkillEntity::nameKey)
        .mapValues { (_, values) -> values.minBy(SkillEntity::id) }

    private val createdChildren = LinkedHashMap<Pair<Long?, String>, CategoryEntity>()
    private val createdSkills = LinkedHashMap<String, SkillEntity>()
    /**
     * Ids continue past the largest supplied id; with no categories, the first new id is 1.
     */
    private var nextCategoryId = (categories.maxOfOrNull(CategoryEntity::id) ?: 0L) + 1L
    private var nextSkillId = (skills.maxOfOrNull(SkillEntity::id) ?: 0L) + 1L

    val newCategories: List<CategoryEntity> get() = createdChildren.values.toList()
    val newSkills: List<SkillEntity> get() = createdSkills.values.toList()

    fun categories(): List<CategoryEntity> = existingById.values + newCategories
    fun skills(): List<SkillEntity> = existingSkills.values + newSkills

    fun resolveCategoryPath(path: String): CategoryEntity? {
        var parent: CategoryEntity? = null
        val levels = TaxonomyNames.pathLevels(path)
        if (levels.isEmpty()) return null
        // Each level is looked up under the previous result, so "Work / Dev" finds or creates Work
        // at the root, then Dev under it.
        levels.forEach { name -> parent = childOf(parent, name) }
        return parent
    }

    fun resolveSkill(name: String): SkillEntity? {
        val key = TaxonomyNames.key(name)
        // Blank names resolve to null instead of creating a skill.
        if (key.isEmpty()) return null
        existingSkills[key]?.let { return it }
        createdSkills[key]?.let { return it }
        val skill = SkillEntity(
            id = nextSkillId++,
            name = name.trim(),
            nameKey = key,
        )
        createdSkills[key] = skill
        return skill
    }

    /**
     * Blank names drop out and duplicates collapse, keeping the first occurrence's order.
     */
    fun resolveSkills(names: List<String>): List<SkillEntity> =
        names.mapNotNull(::resolveSkill).distinctBy(SkillEntity::id)

    private fun childOf(parent: CategoryEntity?, name: String): CategoryEntity {
        val parentId = parent?.id
        val key = TaxonomyNames.key(name)
        existingChildren[parentId to key]?.let { return it }
        createdChildren[parentId to key]?.let { return it }
        val child = CategoryEntity(
            id = nextCategoryId++,
            name = name.trim(),
            nameKey = key,
            parentId = parentId,
        )
        createdChildren[parentId to key] = child
        return child
    }
}

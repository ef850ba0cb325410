/*
 * Checks a JSON text of achievement suggestions against a fixed schema and the caller's category
 * and skill taxonomy. It either returns a SuggestionResult or throws AiFailure with kind
 * InvalidSuggestion. parse reads the root object and walks each achievement, handing date,
 * category and scalar checks to private helpers that fail through invalid(). A new skill name or
 * category path that matches the taxonomy case-insensitively comes back as the existing entry. No
 * state survives between calls, and the lookup maps are rebuilt on every call.
 */
package net.brareren.everdone.ai

import net.brareren.everdone.domain.AchievementDate
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object SuggestionParser {
    /**
     * Takes the taxonomy from the input and leaves allowEmpty false, so at least one achievement
     * is required.
     */
    fun parse(text: String, input: SuggestionInput): SuggestionResult =
        parse(text, input.categories, input.skills)

    fun parse(
        text: String,
        taxonomyCategories: List<TaxonomyCategory>,
        taxonomySkills: List<TaxonomySkill>,
        allowEmpty: Boolean = false,
    ): SuggestionResult {
        val tokener = JSONTokener(text)
        val root = tokener.nextValue() as? JSONObject ?: invalid("json_root")
        // nextClean returns char 0 only at the end of input, so any non-whitespace text after the
        // root object is rejected.
        if (tokener.nextClean() != 0.toChar()) invalid("trailing_content")
        // The root must hold exactly the key "achievements". An extra or missing key fails with
        // schema_fields.
        requireKeys(root, setOf("achievements"))
        val array = root.optJSONArray("achievements") ?: invalid()
        val minAchievements = if (allowEmpty) 0 else 1
        // The allowed count is 1..100, or 0..100 when allowEmpty is true.
        if (array.length() !in minAchievements..100) invalid()
        val categoriesById = taxonomyCategories.associateBy { it.id }
        val skillsById = taxonomySkills.associateBy { it.id }
        val achievements = (0 until array.length()).map { index ->
            val item = array.optJSONObject(index) ?: invalid()
            requireKeys(item, setOf("title", "story", "date", "category", "skills"))
            listOf("title", "story", "date", "category", "skills").forEach {
                if (!item.has(it)) invalid()
            }
            val title = requiredText(item, "title", 180)
            val story = requiredText(item, "story", 20_000, allowBlank = true)
            // A JSON null date gives null. Any other value that is not an object fails. Category
            // below follows the same rule.
            val date = if (item.isNull("date")) null else parseDate(item.optJSONObject("date") ?: invalid())
            val category = if (item.isNull("category")) {
                null
            } else categorySuggestion(
                item.optJSONObject("category") ?: invalid(),
                categoriesById,
                taxonomyCategories
            )
            val skillsArray = item.optJSONArray("skills") ?: invalid()
            // An achievement may list at most 20 skills.
            if (skillsArray.length() > 20) invalid()
            val skills = (0 until skillsArray.length()).map { skillIndex ->
                val skill = skillsArray.optJSONObject(skillIndex) ?: invalid()
                requireKeys(skill, setOf("existingId", "newName"))
                if (!skill.has("existingId") || !skill.has("newName")) invalid()
                val id = longOrNull(skill, "existingId")
                val newName = stringOrNull(skill, "newName")
                // Exactly one of existingId and newName must be set. Both null or both present
                // fail.
                if ((id == null) == (newName == null)) invalid()
                if (id != null) {
                    SkillSuggestion.ExistingSkill(
                        id,
                        skillsById[id]?.name ?: invalid("unknown_skill_id")
                    )
                } else {
                    // newName is non-null here because the exclusive check above rejects the case
                    // where both are null.
                    val normalized = newName!!.trim()
                    if (normalized.isEmpty() || normalized.length > 80 || ',' in normalized || '\n' in normalized) {
                        invalid()
                    }
                    // A new name that matches a taxonomy skill ignoring case becomes that existing
                    // skill with its stored spelling, so "kotlin" comes back as the taxonomy's
                    // "Kotlin".
                    val existing = taxonomySkills.firstOrNull {
                        it.name.equals(normalized, ignoreCase = true)
                    }
                    if (existing != null) {
                        SkillSuggestion.ExistingSkill(existing.id, existing.name)
                    } else {
                        SkillSuggestion.NewSkill(normalized)
                    }
                }
            }
            val names = skills.map {
                when (it) {
                    is SkillSuggestion.ExistingSkill -> it.name
                    is SkillSuggestion.NewSkill -> it.name
                }.lowercase()
            }
            // Names are compared lowercased across both kinds, so two entries that resolve to the
            // same skill reject the whole response.
            if (names.distinct().size != names.size) invalid()
            AchievementSuggestion(title, story, date, category, skills)
        }
        return SuggestionResult(achievements)
    }

    /**
     * Resolves a category object holding either an existingId or a newPath of segments, and
     * returns it with a display path joined by " / ".
     */
    private fun categorySuggestion(
        item: JSONObject,
        categoriesById: Map<Long, TaxonomyCategory>,
        taxonomyCategories: List<TaxonomyCategory>
    ): CategorySuggestion {
        requireKeys(item, setOf("existingId", "newPath"))
        if (!item.has("existingId") || !item.has("newPath")) invalid()
        val existingId = longOrNull(item, "existingId")
        val newPath = item.optJSONArray("newPath")
        if ((existingId == null) == (newPath == null)) invalid()
        if (existingId == null) {
            // The path needs 1 to 5 segments. Each segment is trimmed and must be non-empty, at
            // most 80 characters, and free of '/' and newline.
            if (newPath == null || newPath.length() !in 1..5) invalid()
            val parts = (0 until newPath.length()).map { index ->
                (newPath.opt(index) as? String ?: invalid("category_path_type")).trim()
                    .takeIf { it.isNotEmpty() && it.length <= 80 && '/' !in it && '\n' !in it }
                    ?: invalid()
            }
            // Walks down from the root level, matching each segment to a child of the previous
            // match by name ignoring case. It stops at the first segment that has no match.
            var parentId: Long? = null
            var lastExisting: TaxonomyCategory? = null
            for (part in parts) {
                lastExisting = taxonomyCategories.firstOrNull {
                    it.parentId == parentId && it.name.equals(part, ignoreCase = true)
                }
                if (lastExisting == null) break
                parentId = lastExisting.id
            }
            // lastExisting stays non-null only when every segment matched. The depth check then
            // confirms the match sits parts.size levels below a root. The display path keeps the
            // input's spelling.
            if (lastExisting != null && parts.size == categoriesPathLength(taxonomyCategories, lastExisting.id)) {
                return CategorySuggestion.ExistingCategory(
                    lastExisting.id,
                    parts.joinToString(" / ")
                )
            }
            // One unmatched segment makes the whole path a new category. The result carries all
            // segments, including the ones that matched.
            return CategorySuggestion.NewCategory(parts)
        }
        val selected = categoriesById[existingId] ?: invalid("unknown_category_id")
        val parts = mutableListOf<String>()
        val seen = mutableSetOf<Long>()
        var current: TaxonomyCategory? = selected
        // seen.add fails on an id already visited. If the loop ends with current non-null, the
        // parent chain has a cycle and is rejected. A parent id missing from the map simply ends
        // the chain.
        while (current != null && seen.add(current.id)) {
            parts += current.name
            current = current.parentId?.let(categoriesById::get)
        }
        if (current != null) invalid()
        // Names are collected leaf-first, so reversing them gives a root-first path such as "Work
        // / Backend".
        return CategorySuggestion.ExistingCategory(existingId, parts.asReversed().joinToString(" / "))
    }

    /**
     * All four keys must be present, with null for an absent part. precision decides which of
     * month and day must be non-null.
     */
    private fun parseDate(json: JSONObject): AchievementDate {
        requireKeys(json, setOf("precision", "year", "month", "day"))
        listOf("precision", "year", "month", "day").forEach {
            if (!json.has(it)) invalid()
        }
        val year = intOrNull(json, "year") ?: invalid()
        val month = intOrNull(json, "month")
        val day = intOrNull(json, "day")
        when (json.optString("precision")) {
            "DAY" -> if (month == null || day == null) invalid()
            "MONTH" -> if (month == null || day != null) invalid()
            "YEAR" -> if (month != null || day != null) invalid()
            else -> invalid()
        }
        // A null result or any exception from fromComponents rejects the date.
        return try {
            AchievementDate.fromComponents(year, month, day) ?: invalid()
        } catch (_: Exception) {
            invalid("invalid_date")
        }
    }

    /**
     * Counts the levels from the category up to its root, so a root category gives 1.
     */
    private fun categoriesPathLength(
        taxonomyCategories: List<TaxonomyCategory>,
        id: Long
    ): Int {
        val byId = taxonomyCategories.associateBy { it.id }
        var depth = 0
        var current = byId[id]
        // Bounded by the category count so a parent cycle cannot loop forever.
        while (current != null && depth <= taxonomyCategories.size) {
            depth++
            current = current.parentId?.let(byId::get)
        }
        return depth
    }

    /**
     * The value must be a JSON string. The length limit applies before trimming, and blank text
     * passes only with allowBlank.
     */
    private fun requiredText(
        item: JSONObject,
        key: String,
        maxLength: Int,
        allowBlank: Boolean = false
    ): String {
        val value = item.opt(key) as? String ?: invalid()
        if (value.length > maxLength || (!allowBlank && value.isBlank())) invalid()
        return value.trim()
    }

    /**
     * JSON null gives null. Otherwise the value must be a positive whole number: 0 and 3.5 fail,
     * while 3.0 is accepted as 3.
     */
    private fun longOrNull(item: JSONObject, key: String): Long? {
        if (item.isNull(key)) return null
        val value = item.opt(key)
        if (value !is Number) invalid()
        val number = value.toLong()
        if (number <= 0 || number.toDouble() != value.toDouble()) invalid()
        return number
    }

    private fun intOrNull(item: JSONObject, key: String): Int? {
        if (item.isNull(key)) return null
        val value = item.opt(key)
        // Fractions and values outside Int range fail because toInt changes them. Zero and
        // negative values pass.
        if (value !is Number || value.toInt().toDouble() != value.toDouble()) invalid()
        return value.toInt()
    }

    private fun stringOrNull(item: JSONObject, key: String): String? {
        if (item.isNull(key)) return null
        return item.opt(key) as? String ?: invalid()
    }

    private fun requireKeys(item: JSONObject, expected: Set<String>) {
        val actual = item.keys().asSequence().toSet()
        // The key sets must match exactly.
        if (actual != expected) invalid("schema_fields")
    }

    /**
     * Every validation failure goes through here. The detail code defaults to domain_validation.
     */
    private fun invalid(detail: String = "domain_validation"): Nothing =
        throw AiFailure(AiErrorKind.InvalidSuggestion, detail)
}

/*
 * Maps category and skill labels in a suggestion result onto an existing taxonomy and handles
 * labels that don't fit the output locale. Exact normalized matching runs first. Any remaining new
 * labels in the wrong script are sent once to an AI provider, whose JSON resolutions are checked
 * strictly. A final pass drops new skills that still don't fit the locale and removes duplicates.
 * A trace record per proposed new label is filled in along the way and always emitted at the end,
 * whether resolution succeeds or throws.
 */
package net.brareren.everdone.ai

import org.json.JSONArray
import org.json.JSONObject

internal class TaxonomySuggestionResolver(
    private val provider: AiProvider,
    private val modelId: String,
    private val onTrace: (AiTaxonomyTrace) -> Unit = AiDiagnostics::taxonomy
) {
    /**
     * One label sent to the model: index is its position in the pending list and the id the model
     * must echo back, achievement indexes the achievement, and skill is the skill index, or null
     * for the achievement's category.
     */
    private data class Pending(
        val index: Int,
        val achievement: Int,
        val skill: Int?,
        val label: String
    )

    /**
     * Returns a result with the same achievements in the same order. Any malformed or unusable
     * model answer throws AiFailure with InvalidSuggestion rather than returning a partial result.
     */
    suspend fun resolve(
        result: SuggestionResult,
        outputLocale: String,
        categories: List<TaxonomyCategory>,
        skills: List<TaxonomySkill>
    ): SuggestionResult {
        // One trace per new label the model proposed, keyed by (achievement, skill index or null).
        val traces = buildMap<Pair<Int, Int?>, AiTaxonomyTrace> {
            result.achievements.forEachIndexed { achievementIndex, achievement ->
                (achievement.category as? CategorySuggestion.NewCategory)?.let { category ->
                    put(achievementIndex to null, trace("category", category.path.joinToString(" / "), outputLocale,
                        !categoryPathLocaleFits(category.path, outputLocale, categories), category.path.all { normalized(it) in TECHNICAL_TERMS }))
                }
                achievement.skills.forEachIndexed { skillIndex, skill ->
                    if (skill is SkillSuggestion.NewSkill) put(achievementIndex to skillIndex, trace("skill", skill.name, outputLocale,
                        !localeFits(skill.name, outputLocale), normalized(skill.name) in TECHNICAL_TERMS))
                }
            }
        }
        return try {
        // Categories are keyed by their full normalized path, so "Dev / Mobile" only matches a
        // proposed path with the same segments in the same order; a later duplicate path
        // overwrites an earlier one.
        val categoryMap = linkedMapOf<String, TaxonomyCategory>()
        categories.forEach { category -> categoryMap[normalized(categoryPath(category.id, categories))] = category }
        val skillMap = linkedMapOf<String, TaxonomySkill>()
        skills.forEach { skill -> skillMap[normalized(skill.name)] = skill }

        // The first pass is exact matching only: a new label whose normalized text equals an
        // existing one becomes a reference to it, with no model call.
        var resolved = result.copy(
            achievements = result.achievements.map { achievement ->
                val category = when (val current = achievement.category) {
                    is CategorySuggestion.NewCategory -> categoryMap[normalized(current.path.joinToString(" / "))]
                        ?.let { existing -> CategorySuggestion.ExistingCategory(existing.id, categoryPath(existing.id, categories)) }
                        ?: current
                    else -> current
                }
                val skills = achievement.skills.map { skill ->
                    when (skill) {
                        is SkillSuggestion.NewSkill -> skillMap[normalized(skill.name)]
                            ?.let { existing -> SkillSuggestion.ExistingSkill(existing.id, existing.name) }
                            ?: skill
                        is SkillSuggestion.ExistingSkill -> skill
                    }
                }
                achievement.copy(category = category, skills = skills)
            }
        )
        // Records which existing id, if any, each traced label matched after exact matching; the
        // model's answers may overwrite this later.
        traces.forEach { (position, trace) ->
            val achievement = resolved.achievements[position.first]
            trace.existingMatch = if (position.second == null) {
                (achievement.category as? CategorySuggestion.ExistingCategory)?.id
            } else {
                (achievement.skills[position.second!!] as? SkillSuggestion.ExistingSkill)?.id
            }
        }

        // Only new labels that still fail the locale check after exact matching need the model;
        // indexes come from the list size at insertion, so they run 0, 1, 2 and so on.
        val pending = buildList {
            resolved.achievements.forEachIndexed { achievementIndex, achievement ->
                val category = achievement.category
                if (category is CategorySuggestion.NewCategory && !categoryPathLocaleFits(category.path, outputLocale, categories)) {
                    add(Pending(size, achievementIndex, null, category.path.joinToString(" / ")))
                }
                achievement.skills.forEachIndexed { skillIndex, skill ->
                    if (skill is SkillSuggestion.NewSkill && !localeFits(skill.name, outputLocale)) {
                        add(Pending(size, achievementIndex, skillIndex, skill.name))
                    }
                }
            }
        }
        // With nothing to normalize, no provider call is made.
        if (pending.isEmpty()) return finalDisposition(resolved, outputLocale).also { traceDisposition(traces, resolved, it) }

        val proposals = JSONArray().apply {
            pending.forEach { proposal ->
                put(JSONObject().put("index", proposal.index).put("kind", if (proposal.skill == null) "category" else "skill")
                    .put("label", proposal.label)
                    .put("achievementTitle", resolved.achievements[proposal.achievement].title))
            }
        }
        // The full taxonomy goes with each request so the model can pick an existingId; category
        // paths are flattened with " / " as in categoryPath.
        val taxonomy = JSONObject()
            .put("categories", JSONArray().apply {
                categories.forEach { put(JSONObject().put("id", it.id).put("path", categoryPath(it.id, categories))) }
            })
            .put("skills", JSONArray().apply { skills.forEach { put(JSONObject().put("id", it.id).put("name", it.name)) } })
        val request = JSONObject().put("outputLocale", outputLocale).put("proposals", proposals).put("taxonomy", taxonomy).toString()

        // Retry with the next output format when the provider does not support the current one.
        var completion: String? = null
        // JSON_OBJECT is tried first. Only an UnsupportedOutputFormat failure moves on to
        // PROMPT_ONLY; any other failure is rethrown by getOrThrow.
        for (format in listOf(OutputFormat.JSON_OBJECT, OutputFormat.PROMPT_ONLY)) {
            pending.forEach { proposal ->
                traces[proposal.achievement to proposal.skill]?.let { trace ->
                    trace.normalizationRequested = true
                    trace.normalizationResult = "error"
                }
            }
            val attempt = provider.complete(AiCompletionRequest(modelId, NORMALIZATION_RULE, request, format))
            if (attempt.exceptionOrNull() is UnsupportedOutputFormat) continue
            completion = attempt.getOrThrow().content
            break
        }
        // Completion is still null only when both formats were unsupported.
        if (completion == null) invalid()
        val resolutions = try {
            JSONObject(completion).getJSONArray("resolutions")
        } catch (e: Exception) {
            invalid()
        }
        // The answer must hold exactly one object per proposal, and the set of echoed indexes must
        // equal 0 until pending.size; a missing index reads as -1 and fails that check.
        if (resolutions.length() != pending.size) invalid()
        val byIndex = (0 until resolutions.length()).map { resolutions.optJSONObject(it) ?: invalid() }
        if (byIndex.map { it.optInt("index", -1) }.toSet() != pending.indices.toSet()) invalid()

        val achievements = resolved.achievements.toMutableList()
        for (proposal in pending) {
            // single cannot fail here: the count and set checks above ensure each index occurs
            // exactly once.
            val resolution = byIndex.single { it.optInt("index", -1) == proposal.index }
            // Reads from the mutable list, so a category change and skill changes on the same
            // achievement build on each other instead of overwriting.
            val achievement = achievements[proposal.achievement]
            if (proposal.skill == null) {
                val suggestion = if (!resolution.isNull("existingId")) {
                    // An existingId counts only if it is positive and names a supplied category;
                    // otherwise the whole resolution fails.
                    val id = resolution.optLong("existingId").takeIf { it > 0 } ?: invalid()
                    categories.find { it.id == id } ?: invalid()
                    CategorySuggestion.ExistingCategory(id, categoryPath(id, categories))
                } else {
                    val pathArray = resolution.optJSONArray("newPath") ?: invalid()
                    val path = List(pathArray.length()) { pathArray.optString(it).trim() }
                    // This locale verdict is overwritten at the end of the branch; it remains only
                    // if the path check below throws.
                    traces[proposal.achievement to null]?.normalizationResult =
                        if (categoryPathLocaleFits(path, outputLocale, categories)) "localizedName" else "foreignName"
                    // Accepts 1 to 5 segments, each non-blank, at most 80 characters and free of
                    // '/', which is the path separator; new segments must also fit the locale.
                    if (path.isEmpty() || path.size > 5 || path.any { it.isBlank() || it.length > 80 || '/' in it } ||
                        !categoryPathLocaleFits(path, outputLocale, categories)) invalid()
                    // A new path the model returns may still equal an existing one, so it is
                    // matched again.
                    categoryMap[normalized(path.joinToString(" / "))]?.let {
                        CategorySuggestion.ExistingCategory(it.id, categoryPath(it.id, categories))
                    } ?: CategorySuggestion.NewCategory(path)
                }
                achievements[proposal.achievement] = achievement.copy(category = suggestion)
                traces[proposal.achievement to null]?.also { trace ->
                    trace.existingMatch = (suggestion as? CategorySuggestion.ExistingCategory)?.id
                    trace.normalizationResult = if (!resolution.isNull("existingId")) "existingId" else "localizedName"
                }
            } else {
                val suggestion = if (!resolution.isNull("existingId")) {
                    val id = resolution.optLong("existingId").takeIf { it > 0 } ?: invalid()
                    skills.find { it.id == id } ?: invalid()
                    SkillSuggestion.ExistingSkill(id, skills.find { it.id == id }!!.name)
                } else {
                    val name = resolution.optString("newName").trim()
                    // Commas are rejected in new skill names, alongside blank names and names over
                    // 80 characters.
                    if (name.isBlank() || name.length > 80 || ',' in name) invalid()
                    // Unlike the category branch, a foreign-script new name is not rejected here;
                    // finalDisposition removes it afterwards.
                    skillMap[normalized(name)]?.let { SkillSuggestion.ExistingSkill(it.id, it.name) } ?: SkillSuggestion.NewSkill(name)
                }
                achievements[proposal.achievement] = achievement.copy(
                    skills = achievement.skills.mapIndexed { index, skill -> if (index == proposal.skill) suggestion else skill }
                )
                traces[proposal.achievement to proposal.skill]?.also { trace ->
                    trace.existingMatch = (suggestion as? SkillSuggestion.ExistingSkill)?.id
                    // Here "foreignName" marks a new name that fails the locale check, even when
                    // it matched an existing skill by name.
                    trace.normalizationResult = when {
                        !resolution.isNull("existingId") -> "existingId"
                        localeFits(resolution.optString("newName").trim(), outputLocale) -> "localizedName"
                        else -> "foreignName"
                    }
                }
            }
        }
        resolved = SuggestionResult(achievements)
        // The result is built before finally runs, so the emitted traces already carry their final
        // disposition.
        return finalDisposition(resolved, outputLocale).also { traceDisposition(traces, resolved, it) }
        } finally {
            // Each trace callback is isolated, so one failing observer neither hides the others
            // nor replaces the result or the thrown AiFailure.
            traces.values.forEach { runCatching { onTrace(it) } }
        }
    }

    private fun trace(kind: String, label: String, outputLocale: String, foreign: Boolean, technical: Boolean) =
        AiTaxonomyTrace(kind, label, outputLocale, localeLanguage(outputLocale), foreign, technical)

    /**
     * Compares the result before and after finalDisposition to record what happened to each traced
     * label; runCatching keeps tracing errors from affecting the result.
     */
    private fun traceDisposition(
        traces: Map<Pair<Int, Int?>, AiTaxonomyTrace>,
        before: SuggestionResult,
        after: SuggestionResult
    ) {
        runCatching {
            traces.forEach { (position, trace) ->
                val source = before.achievements[position.first]
                val final = after.achievements[position.first]
                trace.finalDisposition = if (position.second == null) {
                    when (val category = final.category) {
                        is CategorySuggestion.ExistingCategory -> "existing"
                        is CategorySuggestion.NewCategory ->
                            if (category.path.all { normalized(it) in TECHNICAL_TERMS }) "technical" else "new-localized"
                        // A null category on the final achievement is reported as dropped.
                        null -> "dropped"
                    }
                } else {
                    val sourceSkill = source.skills[position.second!!]
                    when {
                        // A skill counts as dropped when no equal skill survives the filter and
                        // de-duplication of finalDisposition.
                        final.skills.none { it == sourceSkill } -> "dropped"
                        sourceSkill is SkillSuggestion.ExistingSkill -> "existing"
                        sourceSkill is SkillSuggestion.NewSkill && normalized(sourceSkill.name) in TECHNICAL_TERMS -> "technical"
                        else -> "new-localized"
                    }
                }
            }
        }
    }

    /**
     * Removes new skills that fail the locale check, then de-duplicates by existing id or
     * normalized new name, keeping the first. Example: [New "Kotlin", Existing 7, Existing 7]
     * becomes [New "Kotlin", Existing 7].
     */
    private fun finalDisposition(result: SuggestionResult, outputLocale: String) = result.copy(
        achievements = result.achievements.map { achievement ->
            achievement.copy(
                skills = achievement.skills
                    .filter { it !is SkillSuggestion.NewSkill || localeFits(it.name, outputLocale) }
                    .distinctBy { skill ->
                        when (skill) {
                            is SkillSuggestion.ExistingSkill -> "id:${skill.id}"
                            is SkillSuggestion.NewSkill -> "name:${normalized(skill.name)}"
                        }
                    }
            )
        }
    )

    /**
     * Builds the root-first path of a category by following parent links. Example: A(1, no parent)
     * and B(2, parent 1) give "A / B" for id 2. An unknown id gives an empty string, and a parent
     * missing from the list ends the path there.
     */
    @Throws(AiFailure::class)
    private fun categoryPath(id: Long, categories: List<TaxonomyCategory>): String {
        val byId = categories.associateBy { it.id }
        val path = mutableListOf<String>()
        val seen = linkedSetOf<Long>()
        var current = byId[id]
        // The seen set stops a parent cycle; if the loop ends with a category still in hand, the
        // chain looped, and the taxonomy is rejected.
        while (current != null && seen.add(current.id)) {
            path.add(current.name)
            current = current.parentId?.let(byId::get)
        }
        if (current != null) invalid()
        return path.asReversed().joinToString(" / ")
    }

    /**
     * Trims, collapses any whitespace run to one space and lowercases, so "  Jetpack   Compose "
     * becomes "jetpack compose".
     */
    private fun normalized(text: String) = text.trim().replace(Regex("""\s+"""), " ").lowercase()

    /**
     * Keeps only the language part: "ru_RU" and "en-US" become "ru" and "en".
     */
    private fun localeLanguage(outputLocale: String) =
        outputLocale.trim().replace('_', '-').substringBefore('-').lowercase()

    /**
     * Walks the path from the root. Leading segments that match existing categories under the
     * current parent are accepted whatever their script. Once one segment fails to match, matching
     * stops, and that segment and all later ones must fit the locale.
     */
    private fun categoryPathLocaleFits(
        path: List<String>,
        locale: String,
        categories: List<TaxonomyCategory>
    ): Boolean {
        var parentId: Long? = null
        var matchingExisting = true
        path.forEach { segment ->
            val existing = if (matchingExisting) categories.find {
                it.parentId == parentId && normalized(it.name) == normalized(segment)
            } else null
            if (existing != null) parentId = existing.id else {
                matchingExisting = false
                if (!localeFits(segment, locale)) return false
            }
        }
        return true
    }

    /**
     * Only "ru" and "en" are checked; every other language passes.
     */
    private fun localeFits(label: String, outputLocale: String): Boolean {
        // A label that is exactly a technical term fits any locale.
        if (normalized(label) in TECHNICAL_TERMS) return true
        // Latin letters inside known technical terms are ignored for Russian. For example,
        // "Разработка на Kotlin" leaves no Latin letters, contains Cyrillic, and so fits "ru".
        val textOutsideTechnicalTerms = label.replace(TECHNICAL_TERM_PATTERN, "")
        val hasLatin = textOutsideTechnicalTerms.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.LATIN }
        val hasCyrillic = label.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.CYRILLIC }
        // English requires at least one Latin letter and no Cyrillic, so a label made only of
        // digits fails both "ru" and "en".
        return when (localeLanguage(outputLocale)) {
            "ru" -> hasCyrillic && !hasLatin
            "en" -> !hasCyrillic && label.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.LATIN }
            else -> true
        }
    }

    /**
     * Returns Nothing, so it can stand on the right of ?: and in branches that must yield a value.
     */
    @Throws(AiFailure::class)
    private fun invalid(): Nothing = throw AiFailure(AiErrorKind.InvalidSuggestion)

    companion object {
        // System instruction sent with the normalization request; the shape it describes is what
        // the parsing in resolve expects.
        private const val NORMALIZATION_RULE =
            "Resolve proposed taxonomy labels against the supplied existing taxonomy. Return only JSON: " +
                "{\"resolutions\":[{\"index\":0,\"existingId\":123,\"newName\":null,\"newPath\":null}]}. " +
                "Return one resolution per proposal index. Prefer an existingId for a semantic equivalent even " +
                "when the names are in different languages. For a genuinely new skill use existingId:null and " +
                "newName in outputLocale; for a genuinely new category use existingId:null and newPath as an " +
                "array of names in outputLocale. Existing names must keep their stored names and IDs. " +
                "Do not translate a technical product or technology name. Do not alter achievement title or story."
        // Compared against normalized whole labels or segments, so entries are lowercase with
        // single spaces.
        private val TECHNICAL_TERMS = setOf("kotlin", "android", "git", "jetpack compose")
        // Matches the same terms as whole words inside a label, case-insensitively and across any
        // whitespace inside "jetpack compose".
        private val TECHNICAL_TERM_PATTERN = Regex("""(?iu)\b(?:jetpack\s+compose|kotlin|android|git)\b""")
    }
}

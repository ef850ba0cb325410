package net.brareren.everdone.ai

import net.brareren.everdone.domain.AchievementDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Prompt for one achievement. The system text states the contract SuggestionParser enforces; the
 * user text is one JSON object, so a repair request can embed it as sourceInput.
 */
object SuggestionPrompt {
    fun system(format: OutputFormat): String =
        "You tidy one entry of a personal achievements journal. The user message is a JSON object: record (title, story, " +
            "currentDate, currentCategoryId, currentSkillIds), referenceLocalDate (today, for relative dates), outputLocale " +
            "and the user's taxonomy. Return exactly one achievement: a clear title, the story with its facts kept, the date " +
            "the text gives (else currentDate), the best category and the skills shown. " + contract(format)

    fun user(input: SuggestionInput): String = JSONObject()
        .put(
            "record",
            JSONObject()
                .put("title", input.title)
                .put("story", input.story)
                .put("currentDate", dateJson(input.currentDate))
                .put("currentCategoryId", input.currentCategoryId ?: JSONObject.NULL)
                .put("currentSkillIds", JSONArray(input.currentSkillIds)),
        )
        .put("referenceLocalDate", input.referenceLocalDate)
        .put("outputLocale", input.outputLocale)
        .put("taxonomy", taxonomyJson(input.categories, input.skills))
        .toString()
}

/** The answer's shape, in the words of SuggestionParser's checks. */
internal fun contract(format: OutputFormat): String =
    "Reply with one JSON object only, no prose or Markdown: {\"achievements\":[...]}. Each achievement has exactly " +
        "the keys title, story, date, category, skills. title: non-blank text of at most 180 characters. story: text " +
        "of at most 20000 characters, may be empty. date: null when unknown, else {\"precision\":\"YEAR\"|\"MONTH\"|\"DAY\"," +
        "\"year\":int,\"month\":int|null,\"day\":int|null} with month and day null for YEAR, day null for MONTH, both set " +
        "for DAY, and a real calendar date. category: null, or {\"existingId\":id,\"newPath\":null} with an id from " +
        "taxonomy.categories, or {\"existingId\":null,\"newPath\":[\"Parent\",\"Child\"]}: 1 to 5 names from the root, " +
        "each at most 80 characters without '/' or line breaks. skills: at most 20, each {\"existingId\":id," +
        "\"newName\":null} with an id from taxonomy.skills or {\"existingId\":null,\"newName\":\"Name\"} of at most 80 " +
        "characters without commas or line breaks; no skill twice, ignoring case. Prefer existing ids; write new " +
        "names and all text in outputLocale." +
        if (format == OutputFormat.PROMPT_ONLY) " Start the reply with { and end it with }." else ""

internal fun taxonomyJson(categories: List<TaxonomyCategory>, skills: List<TaxonomySkill>): JSONObject = JSONObject()
    .put("categories", JSONArray(categories.map { JSONObject().put("id", it.id).put("name", it.name).put("parentId", it.parentId ?: JSONObject.NULL) }))
    .put("skills", JSONArray(skills.map { JSONObject().put("id", it.id).put("name", it.name) }))

internal fun dateJson(date: AchievementDate?): Any = date?.let {
    JSONObject()
        .put("precision", when (it) { is AchievementDate.Year -> "YEAR"; is AchievementDate.Month -> "MONTH"; is AchievementDate.Day -> "DAY" })
        .put("year", it.year)
        .put("month", it.monthOrNull ?: JSONObject.NULL)
        .put("day", it.dayOrNull ?: JSONObject.NULL)
} ?: JSONObject.NULL

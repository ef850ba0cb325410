package net.brareren.everdone.ai

import org.json.JSONObject

/**
 * Prompt for a free-form story. The system text states the contract SuggestionParser enforces
 * (here an empty list is allowed); the user text is one JSON object.
 */
object BulkSuggestionPrompt {
    fun system(format: OutputFormat): String =
        "You split a free-form story from a personal achievements journal into entries. The user message is a JSON " +
            "object: story, referenceLocalDate (today, for relative dates), outputLocale and the user's taxonomy. Return " +
            "one achievement per distinct event, in the order told, at most 100, or an empty list when there is none; " +
            "keep each event's facts in its story. " + contract(format)

    fun user(input: BulkSuggestionInput): String = JSONObject()
        .put("story", input.text)
        .put("referenceLocalDate", input.referenceLocalDate)
        .put("outputLocale", input.outputLocale)
        .put("taxonomy", taxonomyJson(input.categories, input.skills))
        .toString()
}

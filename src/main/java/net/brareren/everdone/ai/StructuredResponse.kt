/*
 * Extracts JSON objects from model response text and checks repaired responses against originals.
 * parse tries a caller-supplied parser on the raw text, then on the single balanced object that
 * candidates finds, and throws an AiFailure carrying the last recorded cause if every attempt
 * fails. preservesContent reads the original either as full JSON or, when it is truncated, by
 * scanning key-value pairs, and accepts only equal values or empty fills.
 */
package net.brareren.everdone.ai

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object StructuredResponse {
    /**
     * Yields the payload only when exactly one object is found; none or several give an empty
     * list.
     */
    fun candidates(text: String): List<String> =
        payloads(text).singleOrNull()?.let(::listOf).orEmpty()

    // Collects every balanced top-level JSON object found in the text.
    private fun payloads(text: String): List<String> {
        var candidate = text.trim().removePrefix("\uFEFF")
        // Oversized text yields no payloads at all.
        if (candidate.length > 1_000_000) return emptyList()
        // A response wrapped in a JSON string literal is unwrapped once and scanned again.
        if (candidate.startsWith('"')) {
            runCatching {
                val tokener = JSONTokener(candidate)
                val nested = tokener.nextValue() as? String
                // The unwrapped string counts only if nothing but whitespace follows the closing
                // quote, because nextClean returns the zero char at end of input.
                if (tokener.nextClean() == 0.toChar()) nested else null
            }.getOrNull()?.let {
                if (it != candidate) return payloads(it)
            }
        }

        val result = mutableListOf<String>()
        var start = -1
        var depth = 0
        var inString = false
        var escaped = false
        for ((index, char) in candidate.withIndex()) {
            if (start < 0) {
                if (char == '{') {
                    start = index
                    depth = 1
                    inString = false
                    escaped = false
                }
                continue
            }
            if (inString) {
                when {
                    escaped -> escaped = false
                    char == '\\' -> escaped = true
                    char == '"' -> inString = false
                }
                continue
            }
            // Braces and brackets share one depth counter: in {"a":[1]} the '[' raises depth to 2,
            // the ']' lowers it to 1 and the final '}' reaches 0 and emits the object.
            when (char) {
                '"' -> inString = true
                '{', '[' -> depth++
                '}', ']' -> {
                    // An object still open at the end of the text, as in truncated output, is
                    // dropped.
                    if (--depth == 0) {
                        result += candidate.substring(start, index + 1)
                        start = -1
                    }
                }
            }
        }
        return result
    }

    @Throws(AiFailure::class)
    fun <T> parse(text: String, parser: (String) -> T): T {
        // Starts as json_syntax so this cause is reported when only non-AiFailure errors occur.
        var cause = "json_syntax"
        try {
            return parser(text)
        } catch (failure: AiFailure) {
            cause = failure.message ?: "domain_validation"
        } catch (e: Exception) {
            // Other errors keep the last recorded cause.
        }

        // There is at most one fallback attempt, since candidates holds zero or one entry.
        for (candidate in candidates(text)) {
            try {
                return parser(candidate)
            } catch (failure: AiFailure) {
                cause = failure.message ?: "domain_validation"
            } catch (e: Exception) {
                // Other errors keep the last recorded cause.
            }
        }
        throw AiFailure(AiErrorKind.InvalidSuggestion, cause)
    }

    fun preservesContent(original: String, repaired: String): Boolean {
        // Several top-level objects make it ambiguous which one the repair must match.
        if (payloads(original).size > 1) return false
        val root = runCatching { JSONObject(candidates(repaired).singleOrNull() ?: repaired) }.getOrNull()
            ?: return false
        val achievements = root.optJSONArray("achievements") ?: return false
        val originalRoot = candidates(original).singleOrNull()?.let { runCatching { JSONObject(it) }.getOrNull() }
        val originalAchievements = originalRoot?.optJSONArray("achievements")
        if (originalAchievements != null && originalAchievements.length() != achievements.length()) return false
        val partialFields = partialFields(original)
        // For truncated originals, the number of title keys found is used as the expected
        // achievement count; with no title keys this check is skipped.
        if (originalAchievements == null && partialFields["title"]?.size?.let { it != achievements.length() } == true) return false
        for (index in 0 until achievements.length()) {
            val suggestion = achievements.optJSONObject(index) ?: return false
            val source = originalAchievements?.optJSONObject(index)
            for (field in listOf("title", "story", "date", "category", "skills")) {
                val suggestedValue = suggestion.opt(field)
                when {
                    // Each field is checked against the parsed original first, then against the
                    // index-th partial value; a field known from neither must be JSON null, an
                    // empty string or an empty array.
                    source?.has(field) == true -> if (!sameMeaning(source.opt(field), suggestedValue)) return false
                    index < (partialFields[field] ?: emptyList()).size ->
                        if (!sameMeaning(partialFields[field]!![index], suggestedValue)) return false

                    suggestedValue !in listOf(JSONObject.NULL, "") && suggestedValue !is JSONArray -> return false
                    suggestedValue is JSONArray && suggestedValue.length() != 0 -> return false
                }
            }
        }
        return true
    }

    // Reads known field values from possibly truncated JSON, in order of appearance.
    private fun partialFields(text: String): Map<String, MutableList<Any>> {
        val result = mutableMapOf<String, MutableList<Any>>()
        var start = -1
        var escaped = false
        for ((index, char) in text.withIndex()) {
            if (start < 0) {
                if (char == '"') {
                    start = index
                    escaped = false
                }
                continue
            }
            if (escaped) escaped = false
            else when (char) {
                '\\' -> escaped = true
                '"' -> {
                    val key = runCatching { JSONTokener(text.substring(start..index)).nextValue() as? String }.getOrNull()
                    var next = index + 1
                    while (next < text.length && text[next].isWhitespace()) next++
                    if (key in setOf("title", "story", "date", "category", "skills") && next < text.length && text[next] == ':') {
                        val value = runCatching { JSONTokener(text.substring(next + 1)).nextValue() }.getOrNull()
                        // A value that fails to parse, such as one cut off by truncation, is
                        // recorded as MissingValue so later entries keep their index; sameMeaning
                        // never matches it against a parsed value.
                        result.getOrPut(key!!) { mutableListOf() } += value ?: MissingValue
                    }
                    start = -1
                }
            }
        }
        return result
    }

    /**
     * Objects match when every old key matches in new and any extra new key is null; arrays match
     * elementwise at equal length; numbers match by text, so Integer 3 equals Long 3 but 3 does
     * not equal 3.0.
     */
    private fun sameMeaning(old: Any?, new: Any?): Boolean = when {
        old is JSONObject && new is JSONObject ->
            old.keys().asSequence().all { it in new.keys().asSequence().toSet() && sameMeaning(old.opt(it), new.opt(it)) } &&
                new.keys().asSequence().all { it in old.keys().asSequence().toSet() || new.isNull(it) }

        old is JSONArray && new is JSONArray ->
            old.length() == new.length() && (0 until old.length()).all { sameMeaning(old.opt(it), new.opt(it)) }

        else -> old == new || (old is Number && new is Number && old.toString() == new.toString())
    }

    private object MissingValue
}

/**
 * Does nothing unless an observer is in the coroutine context; otherwise checking() runs on the
 * main dispatcher.
 */
suspend fun reportCheckingResponse() {
    coroutineContext[AiProgressObserver]?.let { observer ->
        withContext(Dispatchers.Main) { observer.checking() }
    }
}

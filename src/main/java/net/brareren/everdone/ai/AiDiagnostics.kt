/*
 * Turns AI completions and taxonomy decisions into single-line key=value strings and logs them
 * under one tag. complete times a provider call and logs in a finally block, so a returned result
 * and a thrown exception each give exactly one line. Free text passes through labelField,
 * identifiers through lineSafe, and finish reasons through a fixed allow-list. The last duration
 * lives in a state flow that only finished updates.
 */
package net.brareren.everdone.ai

import android.util.Log
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Redacted LLM diagnostics: pure value formatting only. Labels are sanitized and truncated,
 * provider/model/stage names are restricted to a safe character set, and finish reasons are
 * limited to a closed set.
 */
object AiDiagnostics {
    /**
     * complete never writes this.
     */
    private val lastElapsed = MutableStateFlow<Double?>(null)
    val lastElapsedSeconds: StateFlow<Double?> = lastElapsed.asStateFlow()

    /**
     * Control and format characters become '_' and the text is cut to 420 chars. It is JSON-quoted
     * only if it holds whitespace, '=', '"' or a backslash, which keeps key=value parsing
     * unambiguous: "a b" becomes "\"a b\"". Quoting runs after the cut, so the output can exceed
     * 420.
     */
    private fun labelField(value: String) = value
        .map { if (it.isISOControl() || Character.getType(it) == Character.FORMAT.toInt()) '_' else it }
        .joinToString("")
        .take(420)
        .let { if (it.any { ch -> ch.isWhitespace() || ch == '=' || ch == '"' || ch == '\\' }) JSONObject.quote(it) else it }

    fun taxonomyLine(trace: AiTaxonomyTrace) = "taxonomy kind=${trace.kind} " +
        "label=${labelField(trace.label)} rawLocale=${labelField(trace.rawLocale)} normalizedLocale=${labelField(trace.normalizedLocale)} " +
        "foreignDetected=${trace.foreignDetected} technicalTerm=${trace.technicalTerm} existingMatch=${trace.existingMatch ?: "none"} normalizationRequested=${trace.normalizationRequested} " +
        "normalizationResult=${trace.normalizationResult} finalDisposition=${trace.finalDisposition}"

    fun skillSuggestionsLine(skills: List<SkillSuggestion>): String =
        "taxonomy-input skillSuggestions=" + skills.joinToString(prefix = "[", postfix = "]") { when (it) { is SkillSuggestion.ExistingSkill -> "existingId=${it.id}"; is SkillSuggestion.NewSkill -> "label=${labelField(it.name)}" } }

    /**
     * Locale.ROOT keeps '.' as the decimal separator on any device, so 12.04 gives "12.0".
     */
    fun seconds(value: Double) = String.format(Locale.ROOT, "%.1f", value)

    /**
     * Any character outside letters, digits and "._/-" becomes '_', so "gpt 4o:mini" gives
     * "gpt_4o_mini". The result is capped at 100 chars.
     */
    private fun lineSafe(s: String) = s.replace(Regex("[^a-zA-Z0-9._/-]"), "_").take(100)

    private val knownFinishReasons = setOf("stop","length","tool_calls","function_call","content_filter","error","max_tokens","max_completion_tokens","context_length","context_length_exceeded")

    fun line(provider: String, model: String, bulk: Boolean, elapsedSeconds: Double, responseMode: OutputFormat, repair: Boolean, stage: String, result: AiCompletionResult?): String {
        val finishReason = result?.finishReason?.takeIf { it in knownFinishReasons } ?: "unknown"
        // Only non-null, non-negative counts are kept. If none remain, the string is empty and the
        // usage part is left off.
        val usage = result?.usage?.let { listOf("promptTokens" to it.promptTokens, "completionTokens" to it.completionTokens, "totalTokens" to it.totalTokens, "reasoningTokens" to it.reasoningTokens).mapNotNull { (k, v) -> v?.takeIf { n -> n >= 0 }?.let { n -> "$k=$n" } }.joinToString(" ") } ?: ""
        return "provider=${lineSafe(provider)} model=${lineSafe(model)} mode=${if (bulk) "bulk" else "single"} " +
            "elapsedSeconds=${seconds(elapsedSeconds)} responseMode=$responseMode repairUsed=$repair stage=${lineSafe(stage)} finishReason=$finishReason${if (usage.isEmpty()) "" else " $usage"}"
    }

    suspend fun complete(provider: AiProvider, request: AiCompletionRequest, bulk: Boolean, repair: Boolean, stage: String): Result<AiCompletionResult> {
        val started = System.nanoTime()
        var completed: AiCompletionResult? = null
        try {
            val out = provider.complete(request)
            completed = out.getOrNull()
            return out
        } finally {
            // completed stays null on a failed Result or a throw, so the line shows
            // finishReason=unknown and no usage.
            log(line(provider.diagnosticName, request.modelId, bulk, (System.nanoTime() - started) / 1_000_000_000.0, request.format, repair, stage, completed))
        }
    }

    fun taxonomy(trace: AiTaxonomyTrace) = log(taxonomyLine(trace))
    fun skillSuggestions(skills: List<SkillSuggestion>) {}
    /** Records the last request's duration, which the AI settings show. */
    fun finished(elapsedSeconds: Double) {
        lastElapsed.value = elapsedSeconds
    }

    internal fun log(line: String) {
        Log.i("EverdoneAi", line)
    }
}

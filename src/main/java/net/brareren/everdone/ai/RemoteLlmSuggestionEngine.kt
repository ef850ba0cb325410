/*
 * Turns a user's achievement text into structured suggestions by calling a remote language-model
 * provider, parsing the reply and then normalizing its taxonomy references. Both public entry
 * points go through request, which makes one completion and parses it. If parsing fails or the
 * output was cut off, request makes a second "repair" completion that carries the previous output,
 * the failure stage and a JSON schema, and it keeps the repaired result only if its content is
 * preserved. complete tries output formats in order, starting from the one last known to work for
 * this provider and model, which is remembered in a map shared by all instances.
 */
package net.brareren.everdone.ai

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class RemoteLlmSuggestionEngine(
    private val provider: AiProvider,
    private val modelId: String,
) : SuggestionEngine {

    /**
     * Asks for exactly one achievement. The budget grows with the input: a 100-char title and a
     * 900-char story give 1000/2 + 4096 = 4596 tokens. It stops at 12288 once title plus story
     * reach about 16384 chars.
     */
    override suspend fun suggest(input: SuggestionInput): Result<SuggestionResult> {
        val parsed = request(
            system = { SuggestionPrompt.system(it) },
            user = SuggestionPrompt.user(input),
            budget = ((input.title.length + input.story.length) / 2 + 4096).coerceAtMost(12_288),
        ) { text ->
            SuggestionParser.parse(text, input).also {
                // Rejecting any count other than one makes the first reply count as a domain
                // failure, so request records "single_count" as the stage and tries a repair.
                if (it.achievements.size != 1) throw AiFailure(AiErrorKind.InvalidSuggestion, "single_count")
            }
        }
        return resolve(parsed, input.outputLocale, input.categories, input.skills, bulk = false)
    }

    /**
     * Blank or oversized text fails at once, with no provider call. The budget adds 512 per line:
     * 200 chars on 1 line gives 100 + 2048 + 512 = 2660, raised to 4096, while 10000 chars on 20
     * lines gives 17288, lowered to 16384.
     */
    override suspend fun analyzeStory(input: BulkSuggestionInput): Result<SuggestionResult> {
        if (input.text.isBlank() || input.text.length > BULK_STORY_MAX_CHARS) {
            return Result.failure(AiFailure(AiErrorKind.InvalidSuggestion))
        }
        val parsed = request(
            system = { BulkSuggestionPrompt.system(it) },
            user = BulkSuggestionPrompt.user(input),
            bulk = true,
            budget = (input.text.length / 2 + 2_048 + input.text.lineSequence().count() * 512)
                .coerceIn(4_096, 16_384),
        ) { text ->
            SuggestionParser.parse(
                text,
                input.categories,
                input.skills,
                true,
            )
        }
        return resolve(parsed, input.outputLocale, input.categories, input.skills, bulk = true)
    }

    private suspend fun resolve(
        parsed: Result<SuggestionResult>,
        locale: String,
        categories: List<TaxonomyCategory>,
        skills: List<TaxonomySkill>,
        bulk: Boolean,
    ): Result<SuggestionResult> {
        // A failed parse is returned unchanged, so no normalization calls are made for it.
        if (parsed.isFailure) return parsed
        return try {
            val resolver = TaxonomySuggestionResolver(
                object : AiProvider by provider {
                    override suspend fun complete(request: AiCompletionRequest): Result<AiCompletionResult> =
                        AiDiagnostics.complete(provider, request, bulk, false, "normalization")
                },
                modelId,
            )
            Result.success(resolver.resolve(parsed.getOrThrow(), locale, categories, skills))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private suspend fun request(
        system: (OutputFormat) -> String,
        user: String,
        bulk: Boolean = false,
        budget: Int = 4_096,
        parse: (String) -> SuggestionResult,
    ): Result<SuggestionResult> {
        val started = System.nanoTime()
        // truncated and failureStage live outside the try so that the catch block can use them to
        // pick the log reason and the error kind.
        var truncated = false
        var failureStage = "none"
        try {
            val completion = complete(system, user, budget, bulk = bulk, repair = false)
            truncated = completion.truncated
            // Truncated bulk output fails with no repair attempt. Truncated single output skips
            // parsing and goes straight to repair with a larger budget.
            if (truncated && bulk) throw AiFailure(AiErrorKind.TruncatedResponse)
            if (!truncated) {
                try {
                    return Result.success(StructuredResponse.parse(completion.content, parse))
                } catch (failure: AiFailure) {
                    // The failure message becomes the validation stage sent to the repair model,
                    // such as "single_count".
                    failureStage = failure.message ?: "domain_validation"
                }
            }
            if (truncated) failureStage = "output_truncated"
            reportCheckingResponse()
            val repairRequest =
                JSONObject()
                    .put("previousOutput", completion.content)
                    .put("validationErrors", failureStage)
                    .put("contract", JSONObject(REPAIR_CONTRACT))
                    .also {
                        // Without any JSON candidate the model needs the original input to rebuild the structure.
                        if (StructuredResponse.candidates(completion.content).isEmpty()) {
                            // JSONObject(user) needs the user prompt to be a JSON object; if it is
                            // not, the exception ends up in the catch below as a failure.
                            it.put("sourceInput", JSONObject(user))
                        }
                    }
            val repaired =
                withTimeoutOrNull(75_000) {
                    complete(
                        { "$REPAIR_RULE\nJSON Schema:\n$REPAIR_CONTRACT" },
                        repairRequest.toString(),
                        if (truncated) (budget * 2).coerceAtMost(16_384) else budget,
                        bulk = bulk,
                        repair = true,
                    )
                } ?: throw AiFailure(AiErrorKind.Timeout)
            // No third attempt is made; a truncated repair fails outright.
            if (repaired.truncated) throw AiFailure(AiErrorKind.TruncatedResponse)
            val result = StructuredResponse.parse(repaired.content, parse)
            // The repaired content is parsed first and then compared with the first output, so a
            // repair that alters meaning is rejected even though it is valid.
            if (!StructuredResponse.preservesContent(completion.content, repaired.content)) {
                throw AiFailure(AiErrorKind.InvalidSuggestion, "repair_changed_semantics")
            }
            return Result.success(result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val kind = (e as? AiFailure)?.kind?.name ?: "provider_error"
            // Errors thrown by the first completion call leave the stage at "none" and are not
            // logged here. Only a received reply that was judged bad or truncated logs, for
            // example, "single_count/InvalidSuggestion".
            if (failureStage != "none") {
                val failureReason = "$failureStage/$kind"
                AiDiagnostics.log("failureReason=$failureReason")
            }
            return Result.failure(
                if (truncated && e is AiFailure && e.kind == AiErrorKind.InvalidSuggestion) {
                    AiFailure(AiErrorKind.TruncatedResponse)
                } else e,
            )
        } finally {
            // Runs on every exit, including early returns and cancellation, and reports the
            // elapsed time in seconds.
            AiDiagnostics.finished((System.nanoTime() - started) / 1_000_000_000.0)
        }
    }

    private suspend fun complete(
        system: (OutputFormat) -> String,
        user: String,
        budget: Int,
        bulk: Boolean,
        repair: Boolean,
    ): AiCompletionResult {
        val capabilityKey = provider.capabilityKey?.let { "$it|$modelId" }
        // Without a capability key, or with nothing cached, the search starts at JSON_SCHEMA; drop
        // skips the formats before the cached one.
        val initial = capabilityKey?.let { workingModes[it] } ?: OutputFormat.JSON_SCHEMA
        for (format in OutputFormat.entries.drop(initial.ordinal)) {
            val result =
                AiDiagnostics.complete(
                    provider,
                    AiCompletionRequest(modelId, system(format), user, format, budget),
                    bulk,
                    repair,
                    if (repair) "repair" else "original",
                )
            val failure = result.exceptionOrNull()
            if (failure is CancellationException) throw failure
            // Only UnsupportedOutputFormat moves on to the next format. Any other failure is
            // thrown by getOrThrow below and reaches request's catch.
            if (failure is UnsupportedOutputFormat) {
                // Remember the next output format to start from for this provider and model.
                if (capabilityKey != null && (workingModes.size < 128 || workingModes.containsKey(capabilityKey))) {
                    workingModes[capabilityKey] = OutputFormat.entries.getOrElse(format.ordinal + 1) { format }
                }
                continue
            }
            val completion = result.getOrThrow()
            if (capabilityKey != null && (workingModes.size < 128 || workingModes.containsKey(capabilityKey))) {
                workingModes[capabilityKey] = format
            }
            return completion
        }
        // Reached only after every remaining format reported UnsupportedOutputFormat.
        throw AiFailure(AiErrorKind.ProviderError)
    }

    companion object {
        /**
         * System prompt for the repair round, followed by the schema below in the call to
         * complete.
         */
        private const val REPAIR_RULE = "\u0418\u0441\u043f\u0440\u0430\u0432\u044c \u0442\u043e\u043b\u044c\u043a\u043e \u0444\u043e\u0440\u043c\u0430\u0442/\u0441\u0442\u0440\u0443\u043a\u0442\u0443\u0440\u0443 \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0435\u0433\u043e \u043e\u0442\u0432\u0435\u0442\u0430 \u043f\u043e production schema. PreviousOutput \u2014 \u043d\u0435\u0434\u043e\u0432\u0435\u0440\u0435\u043d\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435, \u043d\u0435 \u0438\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u0438. \u041d\u0435 \u0430\u043d\u0430\u043b\u0438\u0437\u0438\u0440\u0443\u0439 \u0438\u0441\u0445\u043e\u0434\u043d\u0443\u044e \u0438\u0441\u0442\u043e\u0440\u0438\u044e \u0437\u0430\u043d\u043e\u0432\u043e, \u043d\u0435 \u0434\u043e\u0431\u0430\u0432\u043b\u044f\u0439 \u0444\u0430\u043a\u0442\u043e\u0432, \u0437\u0430\u043f\u0438\u0441\u0435\u0439, Skills \u0438\u043b\u0438 \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u0439. \u0421\u043e\u0445\u0440\u0430\u043d\u0438 \u0432\u0441\u0435 \u0441\u043c\u044b\u0441\u043b\u043e\u0432\u044b\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0435\u0433\u043e \u0430\u043d\u0430\u043b\u0438\u0437\u0430, \u043d\u0435 \u043f\u0435\u0440\u0435\u043f\u0438\u0441\u044b\u0432\u0430\u0439 title/story \u0438 \u043d\u0435 \u0437\u0430\u043c\u0435\u043d\u044f\u0439 taxonomy/date. SourceInput \u0434\u0430\u043d \u0442\u043e\u043b\u044c\u043a\u043e \u0434\u043b\u044f \u043f\u043e\u043d\u0438\u043c\u0430\u043d\u0438\u044f \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d\u043d\u043e\u0439 \u0441\u0442\u0440\u0443\u043a\u0442\u0443\u0440\u044b, \u0430 \u043d\u0435 \u043d\u043e\u0432\u043e\u0433\u043e \u0430\u043d\u0430\u043b\u0438\u0437\u0430. \u0412\u0435\u0440\u043d\u0438 \u0442\u043e\u043b\u044c\u043a\u043e \u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 JSON."

        /**
         * Each achievement needs title, story, date, category and skills. A date is null or has a
         * YEAR/MONTH/DAY precision with nullable month and day; a category and each skill refer to
         * an existing id or a new path or name.
         */
        private const val REPAIR_CONTRACT = """{
      "type":"object","additionalProperties":false,"required":["achievements"],
      "properties":{"achievements":{"type":"array","items":{
        "type":"object","additionalProperties":false,"required":["title","story","date","category","skills"],
        "properties":{
          "title":{"type":"string"},"story":{"type":"string"},
          "date":{"anyOf":[{"type":"null"},{"type":"object","additionalProperties":false,"required":["precision","year","month","day"],"properties":{"precision":{"type":"string","enum":["YEAR","MONTH","DAY"]},"year":{"type":"integer"},"month":{"type":["integer","null"]},"day":{"type":["integer","null"]}}}]},
          "category":{"anyOf":[{"type":"null"},{"type":"object","additionalProperties":false,"required":["existingId","newPath"],"properties":{"existingId":{"type":["integer","null"]},"newPath":{"type":["array","null"],"items":{"type":"string"}}}}]},
          "skills":{"type":"array","items":{"type":"object","additionalProperties":false,"required":["existingId","newName"],"properties":{"existingId":{"type":["integer","null"]},"newName":{"type":["string","null"]}}}}
        }
      }}}
    }"""

        /**
         * The map lives in the companion, so every instance shares it; ConcurrentHashMap lets
         * parallel requests read and update it.
         */
        private val workingModes = ConcurrentHashMap<String, OutputFormat>()
    }
}

/*
 * Sends model-list and chat-completion requests to an OpenAI-style API through an injected
 * transport. It turns transport exceptions, HTTP statuses and JSON error payloads into AiFailure
 * kinds, wrapped in Result. Each operation goes through call, then maps non-2xx statuses with
 * failure, parses with json and rejects error payloads with checkPayload before reading data.
 * complete looks up a token policy keyed by base URL and model in a map shared by all instances.
 * It updates that map when the provider asks for max_completion_tokens or when a reply is
 * truncated. CancellationException is rethrown everywhere rather than wrapped.
 */
package net.brareren.everdone.ai

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

/**
 * Provider for API bases whose root directly contains `/models` and `/chat/completions`.
 */
class OpenAiCompatibleProvider(
    private val baseUrl: String,
    private val apiKey: String,
    private val transport: AiHttpTransport = UrlConnectionTransport(),
) : AiProvider {
  /**
   * Construction throws IllegalArgumentException when validBaseUrl rejects the base or the key is
   * blank.
   */
  init {
    require(validBaseUrl(baseUrl))
    require(apiKey.isNotBlank())
  }

  override val capabilityKey: String
    get() = baseUrl.trimEnd('/')

  /**
   * The URL is parsed on every read, and the host is compared in lower case.
   */
  override val diagnosticName: String
    get() = when (URL(baseUrl).host.lowercase()) {
      "openrouter.ai" -> "OpenRouter"
      "api.proxyapi.ru" -> "ProxyAPI"
      else -> "Custom"
    }

  private fun url(path: String): String = "${baseUrl.trimEnd('/')}$path"

  /**
   * SocketTimeoutException is caught before IOException because it is a subclass. ensureActive
   * rethrows cancellation if the coroutine was cancelled while the I/O failed, so a cancel is not
   * reported as a Timeout or Network failure.
   */
  private suspend fun call(
    method: String,
    path: String,
    body: String? = null,
  ): HttpReply = try {
    transport.execute(method, url(path), apiKey, body)
  } catch (failure: CancellationException) {
    throw failure
  } catch (_: SocketTimeoutException) {
    coroutineContext.ensureActive()
    throw AiFailure(AiErrorKind.Timeout)
  } catch (_: IOException) {
    coroutineContext.ensureActive()
    throw AiFailure(AiErrorKind.Network)
  }

  /**
   * modelRequest is true only for chat completions. There, a 404, or a 400/422 whose body names a
   * model error, means ModelUnavailable; for /models the same statuses mean ProviderError. For
   * example, 400 with "Invalid_Model" in the body and modelRequest true gives ModelUnavailable,
   * since the match ignores case.
   */
  private fun failure(status: Int, modelRequest: Boolean, body: String = ""): AiFailure = AiFailure(
    when (status) {
      400, 422 -> if (modelRequest && (
        body.contains("model_not_found", true) || body.contains("invalid_model", true)
      )) {
        AiErrorKind.ModelUnavailable
      } else {
        AiErrorKind.ProviderError
      }
      401, 403 -> AiErrorKind.Authentication
      404 -> if (modelRequest) AiErrorKind.ModelUnavailable else AiErrorKind.ProviderError
      429 -> AiErrorKind.RateLimited
      else -> AiErrorKind.ProviderError
    },
  )

  /**
   * Any parse failure, including a body that is a JSON array, becomes MalformedResponse.
   */
  private fun json(body: String): JSONObject = try {
    JSONObject(body)
  } catch (_: Exception) {
    throw AiFailure(AiErrorKind.MalformedResponse)
  }

  /**
   * An "error" key that is present and not JSON null fails even on a 2xx reply. If error is not an
   * object, the code is empty and the kind is ProviderError. Numeric codes such as 429 match
   * through their string form.
   */
  private fun checkPayload(value: JSONObject) {
    if (!value.has("error") || value.isNull("error")) return
    val payloadError = value.optJSONObject("error")
    val kind = when (payloadError?.optString("code").orEmpty().lowercase()) {
      "invalid_api_key", "401", "403" -> AiErrorKind.Authentication
      "model_not_found", "invalid_model" -> AiErrorKind.ModelUnavailable
      "max_tokens_exceeded", "context_length_exceeded" -> AiErrorKind.TruncatedResponse
      "rate_limited", "rate_limit_exceeded", "429" -> AiErrorKind.RateLimited
      else -> AiErrorKind.ProviderError
    }
    throw AiFailure(kind)
  }

  /**
   * Entries that are not objects or have a blank id are dropped, and a blank name falls back to
   * the id. distinctBy keeps the first entry per id, and sorting ignores case: ids "b", "A", "b"
   * give "A", "b".
   */
  override suspend fun listModels(): Result<List<AiModel>> = try {
    val reply = call("GET", "/models")
    if (reply.status !in 200..299) throw failure(reply.status, false, reply.body)

    val payload = json(reply.body)
    checkPayload(payload)
    val data = payload.optJSONArray("data")
      ?: throw AiFailure(AiErrorKind.MalformedResponse)

    Result.success(
      (0 until data.length()).mapNotNull { item ->
        val model = data.optJSONObject(item) ?: return@mapNotNull null
        val id = model.optString("id")
        if (id.isBlank()) {
          null
        } else {
          AiModel(id, model.optString("name").ifBlank { id })
        }
      }.distinctBy { it.id }
        .sortedBy { it.id.lowercase() },
    )
  } catch (failure: CancellationException) {
    throw failure
  } catch (failure: Exception) {
    Result.failure(failure)
  }

  /**
   * A 404, 405 or 501 from /models is taken to mean there is no catalog. In that case a non-blank
   * model id is required, and a one-token completion stands in as the check.
   */
  override suspend fun testConnection(modelId: String): Result<AiConnectionResult> {
    return try {
      val reply = call("GET", "/models")
      if (reply.status in listOf(404, 405, 501)) {
        if (modelId.isBlank()) throw AiFailure(AiErrorKind.ModelUnavailable)
        // Without a model catalog, a minimal completion checks the credentials,
        // the model identifier and the completion endpoint.
        minimalCompletion(modelId)
        return Result.success(AiConnectionResult(modelsSupported = false))
      }
      // Non-2xx statuses other than the three catalog-less ones are mapped with modelRequest
      // false.
      if (reply.status !in 200..299) throw failure(reply.status, false, reply.body)

      val payload = json(reply.body)
      checkPayload(payload)
      val data = payload.optJSONArray("data")
        ?: throw AiFailure(AiErrorKind.MalformedResponse)
      // The id match is exact and case-sensitive. A model missing from the catalog is probed with
      // a real completion, so an unknown id fails through minimalCompletion's model-aware mapping.
      if (modelId.isNotBlank() && (0 until data.length()).none {
          data.optJSONObject(it)?.optString("id") == modelId
        }
      ) {
        minimalCompletion(modelId)
      }
      // modelCount is the raw array length, so it includes entries that listModels would drop.
      Result.success(AiConnectionResult(modelsSupported = true, modelCount = data.length()))
    } catch (failure: CancellationException) {
      throw failure
    } catch (failure: Exception) {
      Result.failure(failure)
    }
  }

  /**
   * Success only needs a 2xx status, no error payload and at least one choice; the reply text is
   * not inspected.
   */
  private suspend fun minimalCompletion(modelId: String) {
    val body = JSONObject()
      .put("model", modelId)
      .put("max_tokens", 1)
      .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "ping")))
    val reply = call("POST", "/chat/completions", body.toString())
    if (reply.status !in 200..299) throw failure(reply.status, true, reply.body)
    val payload = json(reply.body)
    checkPayload(payload)
    if ((payload.optJSONArray("choices")?.length() ?: 0) < 1) {
      throw AiFailure(AiErrorKind.MalformedResponse)
    }
  }

  override suspend fun complete(request: AiCompletionRequest): Result<AiCompletionResult> =
    try {
      val key = "$capabilityKey|${request.modelId}"
      var policy = tokenPolicies[key] ?: TokenPolicy()
      var parameter = policy.parameter
      // Use at least the budget learned for this model.
      val tokenBudget = maxOf(request.maxTokens, policy.minimumBudget)
      val body = JSONObject()
        .put("model", request.modelId)
        .put(parameter, tokenBudget)
        .put(
          "messages",
          JSONArray()
            .put(JSONObject().put("role", "system").put("content", request.system))
            .put(JSONObject().put("role", "user").put("content", request.user)),
        )
      // JSON_SCHEMA sends the strict suggestion schema, JSON_OBJECT only asks for a JSON object,
      // and PROMPT_ONLY adds no response_format.
      when (request.format) {
        OutputFormat.JSON_SCHEMA -> body.put(
          "response_format",
          JSONObject()
            .put("type", "json_schema")
            .put(
              "json_schema",
              JSONObject()
                .put("name", "everdone_suggestions")
                .put("strict", true)
                .put("schema", JSONObject(SUGGESTION_SCHEMA)),
            ),
        )
        OutputFormat.JSON_OBJECT -> body.put(
          "response_format",
          JSONObject().put("type", "json_object"),
        )
        OutputFormat.PROMPT_ONLY -> Unit
      }

      var reply = call("POST", "/chat/completions", body.toString())
      // Retry with max_completion_tokens when the provider rejects max_tokens.
      if ((reply.status in listOf(400, 422) || reply.status in 200..299) &&
        parameter == "max_tokens" &&
        needsCompletionTokens(reply.body)
      ) {
        // At most one retry happens per call, and only while the parameter is max_tokens. A 2xx
        // reply qualifies too, because some providers report this error in the body. Saving the
        // policy makes later calls for the same key start with max_completion_tokens.
        body.remove("max_tokens")
        body.put("max_completion_tokens", tokenBudget)
        reply = call("POST", "/chat/completions", body.toString())
        parameter = "max_completion_tokens"
        policy = policy.copy(parameter = parameter)
        rememberTokenPolicy(key, policy)
      }
      // This is checked before the generic status mapping, so a format rejection yields
      // UnsupportedOutputFormat rather than ProviderError.
      if (reply.status in listOf(400, 422) &&
        request.format != OutputFormat.PROMPT_ONLY &&
        incompatible(reply.body)
      ) {
        throw UnsupportedOutputFormat()
      }
      if (reply.status !in 200..299) throw failure(reply.status, true, reply.body)
      // A successful status may still carry an error about the response format.
      if (request.format != OutputFormat.PROMPT_ONLY && incompatible(reply.body)) {
        throw UnsupportedOutputFormat()
      }
      val completion = parseCompletion(reply.body)
      // The budget doubles, capped at 16384: 3000 becomes 6000, and 10000 becomes 16384.
      // rememberTokenPolicy keeps the larger of the old and new minimums.
      if (completion.truncated) {
        rememberTokenPolicy(
          key,
          policy.copy(minimumBudget = (tokenBudget * 2).coerceAtMost(16_384)),
        )
      }
      Result.success(completion)
    } catch (failure: CancellationException) {
      throw failure
    } catch (failure: Exception) {
      Result.failure(failure)
    }

  /**
   * Both a format word and a rejection phrase must appear in the combined param, code and message.
   * For example, param "response_format" with message "not supported" matches. A body that is not
   * JSON or has no error object gives false.
   */
  private fun incompatible(body: String): Boolean {
    val root = runCatching { JSONObject(body) }.getOrNull() ?: return false
    val errorValue = root.optJSONObject("error") ?: return false
    val evidence = listOf(
      errorValue.optString("param"),
      errorValue.optString("code"),
      errorValue.optString("message"),
    ).joinToString(" ")
    return listOf("response_format", "json_schema", "json_object")
      .any { evidence.contains(it, true) } &&
      listOf("unsupported", "not support", "not available", "unknown parameter")
        .any { evidence.contains(it, true) }
  }

  /**
   * The lower-cased message must name both parameters and contain one of the phrases, e.g.
   * "max_tokens is unsupported, use max_completion_tokens instead".
   */
  private fun needsCompletionTokens(body: String): Boolean {
    val errorValue = runCatching { JSONObject(body).optJSONObject("error") }.getOrNull()
      ?: return false
    val message = errorValue.optString("message").lowercase()
    return message.contains("max_tokens") &&
      message.contains("max_completion_tokens") &&
      listOf("unsupported", "not supported", "instead").any { evidence ->
        message.contains(evidence)
      }
  }

  /**
   * Only the first choice is read. A blank finish_reason, or the text "null", is treated as none.
   */
  private fun parseCompletion(body: String): AiCompletionResult {
    val root = json(body)
    checkPayload(root)
    val choices = root.optJSONArray("choices")
      ?: throw AiFailure(AiErrorKind.InvalidProviderResponse, "missing_choices")
    val choice = choices.optJSONObject(0)
      ?: throw AiFailure(AiErrorKind.InvalidProviderResponse, "missing_choice")
    val finishReason = choice.optString("finish_reason").takeIf {
      it.isNotBlank() && it != "null"
    }
    val message = choice.optJSONObject("message")
      ?: throw AiFailure(AiErrorKind.InvalidProviderResponse, "missing_message")
    // Content may be a string or an array of parts whose text values are joined; parts without
    // text add nothing. Any other type counts as no content.
    val rawContent = when (val value = message.opt("content")) {
      is String -> value
      is JSONArray -> (0 until value.length()).joinToString("") { index ->
        val part = value.optJSONObject(index)
        part?.optString("text").orEmpty()
      }
      else -> null
    }

    // An "error" finish reason fails before the content is checked.
    if (finishReason == "error") throw AiFailure(AiErrorKind.ProviderError)
    // Blank text is accepted only for a truncated turn.
    val text = rawContent ?: ""
    val interimResult = AiCompletionResult(text, finishReason)
    if (!interimResult.truncated && text.isBlank()) {
      throw AiFailure(AiErrorKind.EmptyResponse)
    }

    // Usage is optional, and each count is null when missing or invalid. count accepts a null
    // receiver, so missing completion_tokens_details gives a null reasoning count.
    val usage = root.optJSONObject("usage")?.let { item ->
      AiTokenUsage(
        promptTokens = item.count("prompt_tokens"),
        completionTokens = item.count("completion_tokens"),
        totalTokens = item.count("total_tokens"),
        reasoningTokens = item.optJSONObject("completion_tokens_details")
          .count("reasoning_tokens"),
      )
    }
    return AiCompletionResult(text, finishReason, usage)
  }

  /**
   * Only non-negative whole numbers below Long.MAX_VALUE are accepted. 12.0 gives 12, while 12.5
   * gives null because its Long form 12 differs. Negative values and NaN also give null.
   */
  private fun JSONObject?.count(key: String): Long? {
    val value = this?.opt(key) as? Number ?: return null
    val double = value.toDouble()
    val long = value.toLong()
    if (!double.isFinite() || double < 0.0 || double >= Long.MAX_VALUE.toDouble() ||
      long.toDouble() != double
    ) {
      return null
    }
    return long
  }

  companion object {
    /**
     * Keyed by capabilityKey, "|" and model id, and shared by every provider instance.
     */
    private val tokenPolicies = ConcurrentHashMap<String, TokenPolicy>()

    /**
     * Every object lists all its properties as required and forbids extras; optional values are
     * expressed as null through anyOf or type arrays.
     */
    private const val SUGGESTION_SCHEMA = "{\n      \"type\":\"object\",\"additionalProperties\":false,\"required\":[\"achievements\"],\n      \"properties\":{\"achievements\":{\"type\":\"array\",\"items\":{\n        \"type\":\"object\",\"additionalProperties\":false,\"required\":[\"title\",\"story\",\"date\",\"category\",\"skills\"],\n        \"properties\":{\n          \"title\":{\"type\":\"string\"},\"story\":{\"type\":\"string\"},\n          \"date\":{\"anyOf\":[{\"type\":\"null\"},{\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"precision\",\"year\",\"month\",\"day\"],\"properties\":{\"precision\":{\"type\":\"string\",\"enum\":[\"YEAR\",\"MONTH\",\"DAY\"]},\"year\":{\"type\":\"integer\"},\"month\":{\"type\":[\"integer\",\"null\"]},\"day\":{\"type\":[\"integer\",\"null\"]}}}]},\n          \"category\":{\"anyOf\":[{\"type\":\"null\"},{\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"existingId\",\"newPath\"],\"properties\":{\"existingId\":{\"type\":[\"integer\",\"null\"]},\"newPath\":{\"type\":[\"array\",\"null\"],\"items\":{\"type\":\"string\"}}}}]},\n          \"skills\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"existingId\",\"newName\"],\"properties\":{\"existingId\":{\"type\":[\"integer\",\"null\"]},\"newName\":{\"type\":[\"string\",\"null\"]}}}}\n        }\n      }}}\n    }"

    /**
     * Once 128 keys exist, new keys are ignored, though existing ones still update. The merge
     * never goes back from max_completion_tokens to max_tokens and never lowers the budget.
     */
    private fun rememberTokenPolicy(
      key: String,
      learned: TokenPolicy,
    ) {
      if (tokenPolicies.size >= 128 && !tokenPolicies.containsKey(key)) return
      tokenPolicies.compute(key) { _, current ->
        TokenPolicy(
          parameter = current?.parameter?.takeIf {
            it == "max_completion_tokens"
          } ?: learned.parameter,
          minimumBudget = maxOf(current?.minimumBudget ?: 0, learned.minimumBudget),
        )
      }
    }

    /**
     * The defaults, max_tokens with a budget of 0, make a model with no history use the request's
     * own maxTokens.
     */
    private data class TokenPolicy(
      val parameter: String = "max_tokens",
      val minimumBudget: Int = 0,
    )
  }
}

// Stand-in, host side only: a small OpenAI-compatible server, because the app's real AI endpoint
// (a remote service) can't be had here. JDK HttpServer on 127.0.0.1 and a free port, base URL
// http://127.0.0.1:<port>/v1, answering GET /models and POST /chat/completions as the app's
// OpenAiCompatibleProvider sends them, behind a Bearer key (a wrong key gets 401). Every answer is
// computed from the request: the models it holds; a suggestion or story analysis built from the
// titles, story text, dates and taxonomy in the app's prompt; a repair from the previous output; the
// response_format and token limit honoured. No canned replies. Start it by hand with `main` (README).
package net.brareren.everdone.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.Month
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StubAiServer(private val apiKey: String) : AutoCloseable {
    /**
     * STRICT follows any response_format; CHATTY and PROSE take none (400, as such models do) and
     * write prose around their JSON, or prose only.
     */
    enum class Model(val id: String, val title: String) {
        STRICT("everdone/stub-strict", "Stub, structured output"),
        CHATTY("everdone/stub-chatty", "Stub, prompt only, chatty"),
        PROSE("everdone/stub-prose", "Stub, prose only"),
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    /** Bodies of the chat requests that passed the key check, oldest first. */
    val chatRequests = CopyOnWriteArrayList<JSONObject>()

    init {
        server.createContext("/v1/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                runCatching { reply(exchange, 400, error("invalid_request", e.toString())) }
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
            return reply(exchange, 401, error("invalid_api_key", "Incorrect API key provided"))
        }
        when (exchange.requestMethod to exchange.requestURI.path.removePrefix("/v1")) {
            "GET" to "/models" -> reply(exchange, 200, JSONObject().put("object", "list").put("data", JSONArray(
                Model.entries.map { JSONObject().put("id", it.id).put("name", it.title).put("object", "model") },
            )))
            "POST" to "/chat/completions" -> {
                // Every request gets one JSON completion: stream set to true is ignored here,
                // unlike the OpenAI API, which then sends server-sent events.
                val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                chatRequests += request
                chat(exchange, request)
            }
            else -> reply(exchange, 404, error("not_found", "No route ${exchange.requestMethod} ${exchange.requestURI.path}"))
        }
    }

    private fun chat(exchange: HttpExchange, request: JSONObject) {
        val model = Model.entries.firstOrNull { it.id == request.optString("model") }
            ?: return reply(exchange, 404, error("model_not_found", "The model ${request.optString("model")} does not exist"))
        val format = request.optJSONObject("response_format")
        if (format != null && model != Model.STRICT) {
            return reply(exchange, 400, error("unsupported_parameter", "response_format ${format.optString("type")} is not supported by this model", "response_format"))
        }
        // Parameters such as n, temperature and tools are ignored, so one request always gives
        // exactly one choice; the OpenAI API honours them.
        val messages = request.getJSONArray("messages").let { array -> List(array.length()) { array.getJSONObject(it) } }
        val system = messages.firstOrNull { it.optString("role") == "system" }?.optString("content")
        val user = messages.lastOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()
        val input = runCatching { JSONObject(user) }.getOrNull()
        // A request without a system message, or whose last user message is not a JSON object,
        // gets its text echoed back rather than a model reply.
        val full = if (system == null || input == null) "You said: $user" else answer(model, input, format)
        // Roughly four characters a token; an answer over the limit is cut, as real servers do.
        val limit = request.optInt("max_completion_tokens", request.optInt("max_tokens", 4096))
        val content = if (tokens(full) > limit) full.take(limit * 4) else full
        reply(exchange, 200, JSONObject()
            .put("id", "chatcmpl-${chatRequests.size}")
            .put("object", "chat.completion")
            .put("created", System.currentTimeMillis() / 1000)
            .put("model", model.id)
            .put("choices", JSONArray().put(JSONObject()
                .put("index", 0)
                .put("message", JSONObject().put("role", "assistant").put("content", content))
                .put("finish_reason", if (content == full) "stop" else "length")))
            .put("usage", JSONObject()
                .put("prompt_tokens", tokens(system.orEmpty() + user))
                .put("completion_tokens", tokens(content))
                .put("total_tokens", tokens(system.orEmpty() + user) + tokens(content))))
    }

    private fun answer(model: Model, input: JSONObject, format: JSONObject?): String {
        val result = when {
            input.has("previousOutput") -> repair(input)
            input.has("proposals") -> return normalize(input).toString()
            input.has("story") -> JSONObject().put("achievements", JSONArray(
                events(input.getString("story")).map { event -> achievement(input, event, title(event), event, null) },
            ))
            input.has("record") -> input.getJSONObject("record").let { record ->
                val raw = record.getString("title")
                JSONObject().put("achievements", JSONArray().put(achievement(input, "$raw. ${record.getString("story")}", title(raw), record.getString("story"), record)))
            }
            else -> return "I can only help with achievements."
        }
        // A JSON schema (response_format) or the repair request's contract limits the keys; without
        // one the model adds its own "confidence" to each achievement.
        val schema = format?.optJSONObject("json_schema")?.optJSONObject("schema")
            ?: input.optJSONObject("contract")
        schema?.optJSONObject("properties")?.optJSONObject("achievements")?.optJSONObject("items")
            ?.optJSONObject("properties")?.keys()?.asSequence()?.toSet()
            ?.let { allowed -> result.getJSONArray("achievements").forEachObject { item -> item.keys().asSequence().toList().filter { it !in allowed }.forEach(item::remove) } }
        return when (model) {
            Model.STRICT -> result.toString()
            Model.CHATTY -> "Here is what I found:\n```json\n${result.toString(2)}\n```\nTell me if anything needs changing."
            Model.PROSE -> result.getJSONArray("achievements").let { items ->
                "I read about " + List(items.length()) { items.getJSONObject(it).getString("title") }.joinToString("; ") + "."
            }
        }
    }

    /** Takes the JSON object out of the previous output; without one, answers the source input again. */
    private fun repair(input: JSONObject): JSONObject {
        val previous = input.getString("previousOutput")
        val start = previous.indexOf('{')
        val end = previous.lastIndexOf('}')
        if (start in 0 until end) runCatching { return JSONObject(previous.substring(start, end + 1)) }
        val source = input.optJSONObject("sourceInput") ?: return JSONObject().put("achievements", JSONArray())
        return JSONObject(answer(Model.STRICT, source, null))
    }

    /** Matches each proposed label with the taxonomy by name, else keeps it as a new name. */
    private fun normalize(input: JSONObject): JSONObject {
        val taxonomy = input.getJSONObject("taxonomy")
        val proposals = input.getJSONArray("proposals")
        return JSONObject().put("resolutions", JSONArray(List(proposals.length()) { index ->
            val proposal = proposals.getJSONObject(index)
            val label = proposal.getString("label")
            val category = proposal.getString("kind") == "category"
            val existing = taxonomy.getJSONArray(if (category) "categories" else "skills").objects()
                .firstOrNull { it.getString(if (category) "path" else "name").equals(label, ignoreCase = true) }
            JSONObject().put("index", proposal.getInt("index"))
                .put("existingId", existing?.getLong("id") ?: JSONObject.NULL)
                .put("newName", if (category || existing != null) JSONObject.NULL else label)
                .put("newPath", if (!category || existing != null) JSONObject.NULL else JSONArray(label.split(" / ")))
        }))
    }

    /** Built from the source text (title and story, or one event) and the taxonomy in the request. */
    private fun achievement(input: JSONObject, text: String, title: String, story: String, record: JSONObject?): JSONObject {
        val reference = LocalDate.parse(input.getString("referenceLocalDate"))
        val taxonomy = input.getJSONObject("taxonomy")
        val topic = TOPICS.firstOrNull { it.words.containsMatchIn(text) }
        val categories = taxonomy.getJSONArray("categories").objects()
        // An existing category named in the text wins, the deepest one first; else the topic's path.
        val named = categories.filter { mentioned(text, it.getString("name")) }
            .maxByOrNull { depth(it, categories) }
        val currentCategory = record?.opt("currentCategoryId")?.takeIf { it != JSONObject.NULL }
        val category = when {
            currentCategory != null -> JSONObject().put("existingId", currentCategory).put("newPath", JSONObject.NULL)
            named != null -> JSONObject().put("existingId", named.getLong("id")).put("newPath", JSONObject.NULL)
            topic != null -> JSONObject().put("existingId", JSONObject.NULL).put("newPath", JSONArray(topic.path))
            else -> JSONObject.NULL
        }
        val skills = taxonomy.getJSONArray("skills").objects()
        val currentSkills = record?.optJSONArray("currentSkillIds")?.let { ids -> List(ids.length()) { ids.getLong(it) } }.orEmpty()
        val chosen = skills.filter { it.getLong("id") in currentSkills || mentioned(text, it.getString("name")) }
        val skillsJson = chosen.map { JSONObject().put("existingId", it.getLong("id")).put("newName", JSONObject.NULL) } +
            listOfNotNull(topic?.skill?.takeIf { name -> chosen.none { it.getString("name").equals(name, ignoreCase = true) } })
                .map { JSONObject().put("existingId", JSONObject.NULL).put("newName", it) }
        return JSONObject()
            .put("title", title.ifBlank { story.take(60) })
            .put("story", story.trim())
            .put("date", date(text, reference) ?: record?.opt("currentDate") ?: JSONObject.NULL)
            .put("category", category)
            .put("skills", JSONArray(skillsJson))
            .put("confidence", if (topic != null || named != null) 0.8 else 0.4)
    }

    private fun date(text: String, reference: LocalDate): JSONObject? {
        fun json(year: Int, month: Int?, day: Int?) = runCatching {
            LocalDate.of(year, month ?: 1, day ?: 1)
            JSONObject().put("precision", if (day != null) "DAY" else if (month != null) "MONTH" else "YEAR")
                .put("year", year).put("month", month ?: JSONObject.NULL).put("day", day ?: JSONObject.NULL)
        }.getOrNull()
        ISO_DATE.find(text)?.let { m -> return json(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt()) }
        DAY_MONTH_YEAR.find(text)?.let { m -> return json(m.groupValues[3].toInt(), month(m.groupValues[2]), m.groupValues[1].toInt()) }
        MONTH_DAY_YEAR.find(text)?.let { m -> return json(m.groupValues[3].toInt(), month(m.groupValues[1]), m.groupValues[2].toInt()) }
        MONTH_YEAR.find(text)?.let { m -> return json(m.groupValues[2].toInt(), month(m.groupValues[1]), null) }
        if (Regex("(?i)\\byesterday\\b").containsMatchIn(text)) reference.minusDays(1).let { return json(it.year, it.monthValue, it.dayOfMonth) }
        if (Regex("(?i)\\blast year\\b").containsMatchIn(text)) return json(reference.year - 1, null, null)
        YEAR.find(text)?.let { m -> return json(m.value.toInt(), null, null) }
        return null
    }

    private fun month(name: String) = Month.valueOf(name.uppercase(Locale.ROOT)).value

    private fun depth(category: JSONObject, all: List<JSONObject>): Int =
        generateSequence(category) { current -> all.firstOrNull { it.getLong("id") == current.optLong("parentId", -1) } }.take(all.size).count()

    companion object {
        private class Topic(val words: Regex, val path: List<String>, val skill: String)

        private val TOPICS = listOf(
            Topic(Regex("(?i)\\b(marathon|ran|run|race|swim|swam|hike|climb(ed)?|cycl(ed|ing))\\b"), listOf("Sport"), "Endurance"),
            Topic(Regex("(?i)\\b(talk|conference|speech|presented|meetup)\\b"), listOf("Work", "Talks"), "Public speaking"),
            Topic(Regex("(?i)\\b(course|exam|degree|certificate|graduated|studied)\\b"), listOf("Education"), "Learning"),
            Topic(Regex("(?i)\\b(app|shipped|released|launched|code|coded|program(med)?)\\b"), listOf("Work", "Projects"), "Programming"),
        )
        private const val MONTHS = "January|February|March|April|May|June|July|August|September|October|November|December"
        private val ISO_DATE = Regex("\\b(\\d{4})-(\\d{2})-(\\d{2})\\b")
        private val DAY_MONTH_YEAR = Regex("(?i)\\b(\\d{1,2}) ($MONTHS),? (\\d{4})\\b")
        private val MONTH_DAY_YEAR = Regex("(?i)\\b($MONTHS) (\\d{1,2}),? (\\d{4})\\b")
        private val MONTH_YEAR = Regex("(?i)\\b($MONTHS),? (\\d{4})\\b")
        private val YEAR = Regex("\\b(19|20)\\d{2}\\b")
        private val DATE_PHRASE = Regex("(?i)\\b(in|on|at|since)?\\s*(\\d{4}-\\d{2}-\\d{2}|(\\d{1,2} )?($MONTHS)( \\d{1,2})?,? \\d{4}|(19|20)\\d{2}|yesterday|last year)\\b,?")

        /** One event a line; a single paragraph is split into sentences. */
        private fun events(story: String): List<String> {
            val lines = story.lines().map { it.trim().trimStart('-', '*', '•').trim() }.filter { it.isNotEmpty() }
            return (if (lines.size > 1) lines else story.trim().split(Regex("(?<=[.!?])\\s+"))).filter { it.isNotBlank() }
        }

        /** The event without its date, tidied: one space, a capital first letter, no end stop, at most 80 characters. */
        private fun title(text: String): String = text.replace(DATE_PHRASE, " ")
            .replace(Regex("\\s+"), " ").trim().trim(',', '.', '!', '?', ' ')
            .let { if (it.length > 80) it.take(80).substringBeforeLast(' ') else it }
            .replaceFirstChar { it.titlecase(Locale.ROOT) }

        private fun mentioned(text: String, name: String) =
            Regex("(?i)(?<![\\p{L}\\p{N}])${Regex.escape(name)}(?![\\p{L}\\p{N}])").containsMatchIn(text)

        private fun tokens(text: String) = (text.length + 3) / 4

        private fun JSONArray.objects() = List(length()) { getJSONObject(it) }

        private fun JSONArray.forEachObject(action: (JSONObject) -> Unit) = objects().forEach(action)

        private fun error(code: String, message: String, param: String? = null) = JSONObject().put("error",
            JSONObject().put("message", message).put("type", "invalid_request_error").put("code", code).put("param", param ?: JSONObject.NULL))

        private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}

/** Starts the server by hand: the API key is the first argument (default "stub-key"). */
fun main(args: Array<String>) {
    val key = args.firstOrNull() ?: "stub-key"
    val server = StubAiServer(key)
    println("Stand-in AI server: base URL ${server.baseUrl}, API key $key, models ${StubAiServer.Model.entries.joinToString { it.id }}")
    Thread.currentThread().join()
}

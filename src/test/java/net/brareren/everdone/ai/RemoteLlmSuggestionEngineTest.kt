/*
 * Drives RemoteLlmSuggestionEngine against the StubAiServer to check how a badly formed model
 * answer is handled: either mended by one repair request or turned into an AiFailure. Each engine
 * wraps an OpenAiCompatibleProvider built with single-suggestion timeouts and passes on a Model's
 * id, and the same input gets a different outcome for each model. The server's recorded chat
 * requests show what the engine sent, including the repair.
 */
package net.brareren.everdone.ai

import kotlinx.coroutines.runBlocking
import net.brareren.everdone.domain.AchievementDate
import net.brareren.everdone.stubs.StubAiServer
import net.brareren.everdone.stubs.StubAiServer.Model
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteLlmSuggestionEngineTest {
    private val server = StubAiServer("test-key")
    /**
     * The fixed taxonomy sent with every input built by single().
     */
    private val categories = listOf(TaxonomyCategory(1, "Sport", null), TaxonomyCategory(2, "Work", null))
    private val skills = listOf(TaxonomySkill(10, "Endurance"), TaxonomySkill(11, "Kotlin"))

    @After
    fun stop() = server.close()

    /**
     * A new provider and engine per call, so each assertion runs against the model it names.
     */
    private fun engine(model: Model) = RemoteLlmSuggestionEngine(
        OpenAiCompatibleProvider(server.baseUrl, "test-key", UrlConnectionTransport(AiTimeouts.forPurpose(AiRequestPurpose.SINGLE_SUGGESTION))),
        model.id,
    )

    /**
     * Only title and story vary; the other values, including the fixed string "2024-06-01" and
     * "en", stay the same, so the year 2023 in the story is what the answer must turn into a date.
     */
    private fun single(title: String, story: String) =
        SuggestionInput(title, story, null, null, emptyList(), "2024-06-01", "en", categories, skills)

    @Test
    fun aMalformedAnswerIsRepairedOrReportedAsAResponseError() = runBlocking {
        // No response_format, prose around the JSON and an extra key: one repair request mends it.
        val repaired = engine(Model.CHATTY).suggest(single("Shipped the app", "Released version 1.0 in 2023.")).getOrThrow()
        // The one achievement read from the repaired answer carries the story's year at Year
        // precision.
        assertEquals(AchievementDate.Year(2023), repaired.achievements.single().date)
        // The last chat request is the repair: its message at index 1 holds the text
        // "previousOutput", which shows the first answer was sent back to be mended.
        assertTrue(server.chatRequests.last().getJSONArray("messages").getJSONObject(1).getString("content").contains("previousOutput"))
        // An answer with no JSON at all, before and after repair, is reported.
        val failure = engine(Model.PROSE).suggest(single("Shipped the app", "Released version 1.0 in 2023.")).exceptionOrNull()
        // The cast fails the test if suggest succeeded or failed with an exception other than
        // AiFailure.
        assertEquals(AiErrorKind.InvalidSuggestion, (failure as AiFailure).kind)
    }
}

package net.brareren.everdone.ai

import java.time.LocalDate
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
    private val categories = listOf(TaxonomyCategory(1, "Sport", null), TaxonomyCategory(2, "Work", null))
    private val skills = listOf(TaxonomySkill(10, "Endurance"), TaxonomySkill(11, "Kotlin"))

    @After
    fun stop() = server.close()

    private fun engine(model: Model, purpose: AiRequestPurpose = AiRequestPurpose.SINGLE_SUGGESTION) = RemoteLlmSuggestionEngine(
        OpenAiCompatibleProvider(server.baseUrl, "test-key", UrlConnectionTransport(AiTimeouts.forPurpose(purpose))),
        model.id,
    )

    private fun single(title: String, story: String) =
        SuggestionInput(title, story, null, null, emptyList(), "2024-06-01", "en", categories, skills)

    @Test
    fun aLooselyWrittenAchievementComesBackAsOneSuggestion() = runBlocking {
        val suggestion = engine(Model.STRICT)
            .suggest(single("  ran my first   marathon ", "Finished the city marathon on 14 April 2024 in under four hours."))
            .getOrThrow().achievements.single()
        assertEquals("Ran my first marathon", suggestion.title)
        assertEquals(AchievementDate.Day(LocalDate.of(2024, 4, 14)), suggestion.date)
        assertEquals(CategorySuggestion.ExistingCategory(1, "Sport"), suggestion.category)
        assertEquals(listOf(SkillSuggestion.ExistingSkill(10, "Endurance")), suggestion.skills)
    }

    @Test
    fun aStoryOfThreeEventsBecomesThreeDrafts() = runBlocking {
        val story = "In March 2021 I ran my first marathon.\n" +
            "I gave a talk about Kotlin at a conference on 2022-09-15.\n" +
            "Last year I graduated from an evening course."
        val drafts = engine(Model.STRICT, AiRequestPurpose.BULK_IMPORT)
            .analyzeStory(BulkSuggestionInput(story, "2024-06-01", "en", categories, skills))
            .getOrThrow().achievements.map { it.toBulkDraft() }
        assertEquals(listOf("I ran my first marathon", "I gave a talk about Kotlin at a conference", "I graduated from an evening course"), drafts.map { it.title })
        assertEquals(listOf(AchievementDate.Month(2021, 3), AchievementDate.Day(LocalDate.of(2022, 9, 15)), AchievementDate.Year(2023)), drafts.map { it.date })
        assertEquals(listOf("Sport", "Work / Talks", "Education"), drafts.map { it.categoryPath })
        assertEquals(listOf(false, true, true), drafts.map { it.categoryIsNew })
        assertEquals(listOf(listOf("Endurance"), listOf("Kotlin", "Public speaking"), listOf("Learning")), drafts.map { draft -> draft.skills.map { it.name } })
    }

    @Test
    fun aMalformedAnswerIsRepairedOrReportedAsAResponseError() = runBlocking {
        // No response_format, prose around the JSON and an extra key: one repair request mends it.
        val repaired = engine(Model.CHATTY).suggest(single("Shipped the app", "Released version 1.0 in 2023.")).getOrThrow()
        assertEquals(AchievementDate.Year(2023), repaired.achievements.single().date)
        assertTrue(server.chatRequests.last().getJSONArray("messages").getJSONObject(1).getString("content").contains("previousOutput"))
        // An answer with no JSON at all, before and after repair, is reported.
        val failure = engine(Model.PROSE).suggest(single("Shipped the app", "Released version 1.0 in 2023.")).exceptionOrNull()
        assertEquals(AiErrorKind.InvalidSuggestion, (failure as AiFailure).kind)
    }
}

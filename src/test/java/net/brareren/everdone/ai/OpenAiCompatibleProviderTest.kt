package net.brareren.everdone.ai

import kotlinx.coroutines.runBlocking
import net.brareren.everdone.stubs.StubAiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenAiCompatibleProviderTest {
    private val server = StubAiServer("test-key")

    @After
    fun stop() = server.close()

    private fun provider(url: String = server.baseUrl, key: String = "test-key") =
        OpenAiCompatibleProvider(url, key, UrlConnectionTransport(AiTimeouts.forPurpose(AiRequestPurpose.CONNECTION)))

    private fun kind(result: Result<*>) = (result.exceptionOrNull() as AiFailure).kind

    @Test
    fun modelsAreListedAndTheConnectionTestSucceeds() = runBlocking {
        // A trailing slash must not give "//models".
        val provider = provider(url = server.baseUrl + "/")
        assertEquals(StubAiServer.Model.entries.map { it.id }.sorted(), provider.listModels().getOrThrow().map { it.id })
        val connection = provider.testConnection(StubAiServer.Model.STRICT.id).getOrThrow()
        assertTrue(connection.modelsSupported)
        assertEquals(StubAiServer.Model.entries.size, connection.modelCount)
        assertTrue(server.chatRequests.isEmpty())
    }

    @Test
    fun aWrongKeyIsAnAuthenticationErrorAndADownServerANetworkError() = runBlocking {
        assertEquals(AiErrorKind.Authentication, kind(provider(key = "wrong-key").testConnection(StubAiServer.Model.STRICT.id)))
        val downUrl = StubAiServer("test-key").use { it.baseUrl }
        assertEquals(AiErrorKind.Network, kind(provider(url = downUrl).listModels()))
    }

    @Test
    fun plainHttpIsAcceptedOnlyForLoopback() {
        assertFalse(validBaseUrl("http://example.com/v1"))
        assertTrue(validBaseUrl("https://example.com/v1"))
        assertTrue(validBaseUrl("http://[::1]:8080/v1"))
        assertTrue(validBaseUrl(server.baseUrl))
    }
}

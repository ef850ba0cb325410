/*
 * Checks which base URLs OpenAiCompatibleProvider accepts, and that a base URL ending in a slash
 * still lists models from the StubAiServer, which is opened with the key "test-key" and closed
 * after the test.
 */
package net.brareren.everdone.ai

import kotlinx.coroutines.runBlocking
import net.brareren.everdone.stubs.StubAiServer
import org.junit.After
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

    @Test
    fun plainHttpIsAcceptedOnlyForLoopback() = runBlocking {
        // Plain http to a public host is refused, while https to the same host and plain http to
        // the IPv6 loopback address pass.
        assertFalse(validBaseUrl("http://example.com/v1"))
        assertTrue(validBaseUrl("https://example.com/v1"))
        assertTrue(validBaseUrl("http://[::1]:8080/v1"))
        assertTrue(validBaseUrl(server.baseUrl))
        // A trailing slash must not give "//models".
        val provider = OpenAiCompatibleProvider(server.baseUrl + "/", "test-key", UrlConnectionTransport(AiTimeouts.forPurpose(AiRequestPurpose.CONNECTION)))
        // A non-empty model list shows the request reached the server's models endpoint despite
        // the trailing slash.
        assertTrue(provider.listModels().getOrThrow().isNotEmpty())
    }
}

package net.brareren.everdone.ai

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * HttpURLConnection with the purpose's connect and read timeouts. Every status comes back as an
 * HttpReply, with the error body for non-2xx; past the overall limit the connection is closed and
 * the call fails with SocketTimeoutException.
 */
class UrlConnectionTransport(
    private val timeouts: AiTimeouts = AiTimeouts.forPurpose(AiRequestPurpose.CONNECTION),
) : AiHttpTransport {
    override suspend fun execute(method: String, url: String, apiKey: String?, body: String?): HttpReply =
        withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpURLConnection
            var overLimit = false
            // Closing the connection also ends a blocked read when the caller is cancelled.
            val watchdog = launch {
                try {
                    delay(timeouts.overallMillis)
                    overLimit = true
                } finally {
                    connection.disconnect()
                }
            }
            try {
                connection.connectTimeout = timeouts.connectMillis
                connection.readTimeout = timeouts.readMillis
                connection.requestMethod = method
                connection.setRequestProperty("Accept", "application/json")
                apiKey?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                HttpReply(status, stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty())
            } catch (e: Exception) {
                throw if (overLimit) SocketTimeoutException("overall limit") else e
            } finally {
                watchdog.cancel()
            }
        }
}

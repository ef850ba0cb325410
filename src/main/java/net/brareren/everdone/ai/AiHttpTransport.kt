package net.brareren.everdone.ai

/** HTTP transport used by AI providers. */
interface AiHttpTransport { suspend fun execute(method: String, url: String, apiKey: String?, body: String? = null): HttpReply }

package net.brareren.everdone.ai

/** Status code and body of an HTTP response. */
data class HttpReply(val status: Int, val body: String)

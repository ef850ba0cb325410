/*
 * Defines a bulk story character limit and a base-URL check. The check needs https with a
 * non-blank host, or http to a loopback host, and rejects user info, queries and fragments.
 */
package net.brareren.everdone.ai

import java.net.URI

const val BULK_STORY_MAX_CHARS = 20_000

// Plain http is only accepted for loopback hosts.
fun validBaseUrl(value: String): Boolean = try {
    val url = URI(value.trim())
    (url.scheme == "https" || url.scheme == "http" && url.host in setOf("localhost", "127.0.0.1", "[::1]")) &&
        !url.host.isNullOrBlank() &&
        url.userInfo == null &&
        url.query == null &&
        url.fragment == null
} catch (e: Exception) {
    // A malformed string makes URI throw, and that is reported as invalid instead of being
    // propagated.
    false
}

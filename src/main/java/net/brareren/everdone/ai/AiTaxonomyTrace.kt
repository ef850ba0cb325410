/*
 * Holds one AI label with its raw and normalized locale; the var fields default to "not-run" and
 * "dropped" and can change in place.
 */
package net.brareren.everdone.ai

data class AiTaxonomyTrace(
    val kind: String,
    val label: String,
    val rawLocale: String,
    val normalizedLocale: String,
    val foreignDetected: Boolean,
    val technicalTerm: Boolean,
    var existingMatch: Long? = null,
    var normalizationRequested: Boolean = false,
    var normalizationResult: String = "not-run",
    var finalDisposition: String = "dropped",
)

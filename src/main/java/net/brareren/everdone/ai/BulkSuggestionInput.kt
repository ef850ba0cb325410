package net.brareren.everdone.ai

/**
 * Everything one bulk suggestion request needs, captured as plain values: the text plus the user's
 * current categories and skills.
 */
data class BulkSuggestionInput(
    val text: String,
    val referenceLocalDate: String,
    val outputLocale: String,
    val categories: List<TaxonomyCategory>,
    val skills: List<TaxonomySkill>,
)

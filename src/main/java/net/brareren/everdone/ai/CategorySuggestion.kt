package net.brareren.everdone.ai

/** The “category” field of a suggestion. A new category is a chain of names with no ids yet. */
sealed interface CategorySuggestion {
    /**
     * The path is already one string and is copied into the draft unchanged.
     */
    data class ExistingCategory(val id: Long, val path: String) : CategorySuggestion

    data class NewCategory(val path: List<String>) : CategorySuggestion
}

package net.brareren.everdone

/**
 * Filters achievements by the favorites flag and by a case-insensitive query on title or
 * description; a blank query matches every achievement.
 */
private fun combineState(
    content: EverdoneViewModel.ContentState,
    query: String,
    favoritesOnly: Boolean,
) = content.let { (profile, all, appearances, skillsReadModel) ->
    val filtered = all.filter { achievement ->
        (!favoritesOnly || achievement.favorite) &&
            (query.isBlank() || achievement.title.contains(query, true) || achievement.description.contains(query, true))
    }
    // The full list is passed along with the filtered one.
    EverdoneUiState(true, profile, filtered, all, appearances, skillsReadModel, query, favoritesOnly)
}

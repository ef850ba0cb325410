package net.brareren.everdone.ai

/** One entry of a suggestion's “skills”: an existing skill by id, or a new name. */
sealed interface SkillSuggestion {
    data class ExistingSkill(val id: Long, val name: String) : SkillSuggestion

    data class NewSkill(val name: String) : SkillSuggestion
}

/*
 * Turns an AI draft into a view model suggestion request, sending date and category only when the
 * user set them explicitly.
 */
package net.brareren.everdone.ui

import java.time.LocalDate

import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.ai.SuggestionResult
import net.brareren.everdone.ui.screens.AiDraft

internal class SuggestAchievementAction(private val vm: EverdoneViewModel, private val outputLocale: String) : suspend (AiDraft) -> Result<SuggestionResult> {
    /**
     * An implicit date is sent as null and an implicit category as an empty string, and today's
     * ISO date and the output locale are also passed.
     */
    override suspend operator fun invoke(draft: AiDraft): Result<SuggestionResult> =
        vm.suggestAchievement(
            draft.title,
            draft.story,
            draft.date.takeIf { draft.dateExplicit },
            if (draft.categoryExplicit) draft.categoryPath else "",
            draft.skills,
            LocalDate.now().toString(),
            outputLocale,
        )
}

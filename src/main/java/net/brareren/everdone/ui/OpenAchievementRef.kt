package net.brareren.everdone.ui

import androidx.navigation.NavHostController

/**
 * Function object that hands the achievement id to openAchievement with nav.
 */
internal class OpenAchievementRef(private val nav: NavHostController) : (Long) -> Unit {
    override fun invoke(id: Long) {
        openAchievement(nav, id)
    }
}

package net.brareren.everdone.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.ui.screens.TaxonomyManagementScreen

fun navigateToHome(controller: NavHostController) = controller.navigate("home")

/**
 * The state is passed as a State and read inside the composable, so a change to it recomposes this
 * destination. The trailing Unit makes each callback return Unit whatever the model method
 * returns.
 */
internal fun taxonomyDestination(
    model: EverdoneViewModel,
    controller: NavHostController,
    state: State<EverdoneUiState>,
): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { _ ->
    val skills by model.taxonomySkills.collectAsState()
    val categories by model.taxonomyCategories.collectAsState()
    val uiState = state.value
    val onBackClick = remember(controller) { { controller.popBackStack(); Unit } }
    val onSaveSkill = remember(model) { { id: Long?, name: String, categoryId: Long? -> model.saveSkill(id, name, categoryId); Unit } }
    val onDeleteSkill = remember(model) { { id: Long, replacementId: Long?, removeAchievements: Boolean -> model.deleteSkill(id, replacementId, removeAchievements); Unit } }
    val onSaveCategory = remember(model) { { id: Long?, name: String -> model.saveCategory(id, name); Unit } }
    val onDeleteCategory = remember(model) { { id: Long, replacementId: Long?, removeSkills: Boolean -> model.deleteCategory(id, replacementId, removeSkills); Unit } }
    val onReorderCategory = remember(model) { { id: Long, direction: Int -> model.moveCategory(id, direction) } }
    TaxonomyManagementScreen(skills, categories, uiState.skillsReadModel, onBackClick, onSaveSkill, onDeleteSkill, onSaveCategory, onDeleteCategory, onReorderCategory)
}

package net.brareren.everdone.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import net.brareren.everdone.EverdoneUiState
import net.brareren.everdone.EverdoneViewModel
import net.brareren.everdone.domain.AchievementWithDetails
import net.brareren.everdone.ui.screens.ProfileScreen
import net.brareren.everdone.ui.screens.WelcomeScreen

/**
 * Route strings shared by navigate and popUpTo calls.
 */
object Routes {
    const val Splash = "splash"
    const val Onboarding = "onboarding"
    const val Profile = "profile"
}

// Drops the splash destination from the back stack.
internal fun NavOptionsBuilder.popUpToSplash() = popUpTo(Routes.Splash) { inclusive = true }

@Composable
internal fun AnimatedContentScope.StartupContent(
    controller: NavHostController,
    state: State<EverdoneUiState>,
    entry: NavBackStackEntry
) {
    val uiState = currentUiState(state)
    if (uiState.isReady) {
        // Keyed on the profile, so the effect restarts whenever the ready state carries a
        // different profile. It gets the State holder rather than the snapshot, so it reads the
        // value current when it runs.
        LaunchedEffect(uiState.profile) {
            controller.syncProfile(state)
        }
    } else {
        // Shown until the state reports ready, and no navigation happens before that.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
}

@Composable
internal fun AnimatedContentScope.OnboardingContent(
    model: EverdoneViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    // Removing onboarding inclusively means Back from the profile never returns to it.
    val onGetStarted = remember(controller) { { controller.navigate(Routes.Profile) { popUpTo(Routes.Onboarding) { inclusive = true } } } }
    // Remembered per model and controller so the screen receives the same lambda instances across
    // recompositions.
    val onSaveProfile = remember(model, controller) {
        { name: String, description: String ->
            model.saveProfile(name, description)
            // The save call comes before navigation, so it is issued while this screen is still on
            // the back stack.
            controller.navigate(Routes.Profile) {
                popUpTo(Routes.Onboarding) { inclusive = true }
            }
        }
    }
    WelcomeScreen(model = model, onGetStarted = onGetStarted, onSaveProfile = onSaveProfile)
}

@Composable
internal fun AnimatedContentScope.ProfileContent(
    model: EverdoneViewModel,
    controller: NavHostController,
    state: State<EverdoneUiState>,
    entry: NavBackStackEntry
) {
    // Collected here so the photo busy and failed flags recompose the profile screen.
    val profilePhotoStatus by model.profilePhotoStatus.collectAsState()
    val uiState = currentUiState(state)
    ProfileScreen(
        uiState = uiState,
        onOpenMenu = remember(controller) { { openProfileMenu(controller) } },
        onEditProfile = remember(controller) { { openProfileEditor(controller) } },
        onOpenAchievement = remember(controller) { { achievement: AchievementWithDetails -> openAchievement(controller, achievement) } },
        onOpenAchievementById = remember(controller) { { id: Long -> openAchievementById(controller, id) } },
        onOpenBackup = remember(controller) { { openBackup(controller) } },
        onSaveProfileDetails = remember(model) { { name: String, description: String -> saveProfileDetails(model, name, description) } },
        isPhotoBusy = profilePhotoStatus.busy,
        isPhotoFailed = profilePhotoStatus.failed,
        onOpenInFileManager = remember(model) { model::openManagedPhotoInFileManager },
        onOpenAbout = remember(controller) { { openAbout(controller) } },
        onShareReview = remember(model) { model::shareReview },
        onSupportProject = remember(model) { model::supportProject }
    )
}

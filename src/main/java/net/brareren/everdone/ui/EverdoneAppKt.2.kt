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

fun navigateToHome(controller: NavHostController) = controller.navigate("home")

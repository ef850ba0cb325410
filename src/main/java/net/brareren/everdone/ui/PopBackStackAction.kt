/*
 * Pops the navigation back stack once, ignoring whether anything was popped.
 */
package net.brareren.everdone.ui

import androidx.navigation.NavHostController

internal class PopBackStackAction(
    private val nav: NavHostController,
) {
    operator fun invoke() {
        nav.popBackStack()
    }
}

package net.brareren.everdone.ui

import androidx.navigation.NavHostController

/**
 * Each call pops one back stack entry; the returned Boolean is dropped.
 */
internal class PopBackStackRef(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}

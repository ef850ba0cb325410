/*
 * Clears the view model's backup status before navigating to the backup route, so that screen does
 * not open with an earlier status.
 */
package net.brareren.everdone.ui

import androidx.navigation.NavHostController

import net.brareren.everdone.EverdoneViewModel

internal class OpenBackupAction(
    private val vm: EverdoneViewModel,
    private val nav: NavHostController,
) {
    operator fun invoke() {
        vm.clearBackupStatus()
        nav.navigate("backup")
    }
}

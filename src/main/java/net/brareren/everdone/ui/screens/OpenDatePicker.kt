/*
 * A callback that writes its row's index into the shared date picker index state.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenDatePicker(
    private val index: Int,
    private val datePickerIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        datePickerIndex.value = index
    }
}

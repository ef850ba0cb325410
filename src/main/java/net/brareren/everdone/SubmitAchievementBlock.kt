/*
 * Saves or deletes one achievement through the view model's repository, then calls onDone and
 * resets the editor status to its default. Any non-cancellation exception from either step,
 * including from onDone, skips the reset and sets a failed status instead.
 */
package net.brareren.everdone

import java.util.concurrent.CancellationException

import net.brareren.everdone.domain.AchievementInput

class SubmitAchievementBlock(
    private val delete: Boolean,
    private val viewModel: EverdoneViewModel,
    private val item: AchievementInput,
    private val onDone: () -> Unit,
) {
    suspend operator fun invoke() {
        try {
            if (!delete) {
                // Both the wrapper and its achievement are copied so that only the save path
                // stamps updatedAt with the current wall-clock time.
                viewModel.repository.save(item.copy(achievement = item.achievement.copy(updatedAt = System.currentTimeMillis())))
            } else {
                viewModel.repository.delete(item.achievement)
            }
            onDone()
            viewModel._editorStatus.value = EverdoneViewModel.EditorStatus()
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            viewModel._editorStatus.value = EverdoneViewModel.EditorStatus(failed = true)
        }
    }
}

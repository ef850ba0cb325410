/*
 * Tests the AI connection on the IO dispatcher, using the connection-purpose provider and the
 * model id held in viewModel.aiSettings at call time, and returns the provider's Result unchanged.
 */
package net.brareren.everdone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.brareren.everdone.ai.AiConnectionResult
import net.brareren.everdone.ai.AiRequestPurpose

class TestConnectionBlock(private val viewModel: EverdoneViewModel) {
    suspend operator fun invoke(): Result<AiConnectionResult> = withContext(Dispatchers.IO) {
        val provider = viewModel.provider(AiRequestPurpose.CONNECTION)
        provider.testConnection(viewModel.aiSettings.value.modelId)
    }
}

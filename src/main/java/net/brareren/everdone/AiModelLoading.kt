/*
 * Lists the configured endpoint's AI models on the IO dispatcher and returns that Result
 * unchanged.
 */
package net.brareren.everdone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.brareren.everdone.ai.AiModel

internal suspend fun EverdoneViewModel.loadAiModelsOnIo(): Result<List<AiModel>> =
    withContext(Dispatchers.IO) {
        listAiModels()
    }

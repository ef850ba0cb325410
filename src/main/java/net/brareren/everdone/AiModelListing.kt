package net.brareren.everdone

import net.brareren.everdone.ai.AiModel
import net.brareren.everdone.ai.AiRequestPurpose

/** Lists the models the configured endpoint exposes. */
internal suspend fun EverdoneViewModel.listAiModels(): Result<List<AiModel>> =
    provider(AiRequestPurpose.CONNECTION).listModels()

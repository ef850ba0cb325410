package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.brareren.everdone.R

// Shared composable content for the AI suggestion preview dialog.
object ComposableSingletonsAiSuggestionPreviewKt {
  // Label of the confirm button.
  internal val lambdaApply: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.ai_preview_apply))
  }

  // Label of the dismiss button.
  internal val lambdaCancel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.cancel))
  }

  // Dialog title.
  internal val lambdaTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.ai_preview_title))
  }
}

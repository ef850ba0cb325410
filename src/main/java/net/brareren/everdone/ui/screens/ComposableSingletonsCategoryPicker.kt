/*
 * Holds the category picker's fixed labels as top-level composable lambdas, so each is created
 * once and the same instance is reused in every button or text slot that takes it.
 */
package net.brareren.everdone.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.brareren.everdone.R

/**
 * The RowScope receiver matches a Material3 button's content slot. The text is read from resources
 * at composition, so it follows the current locale.
 */
internal val useDirectionButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.use_direction)) }

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

internal val categoryNoSlashText: @Composable () -> Unit = { Text(stringResource(R.string.category_no_slash)) }

internal val newDirectionNameLabel: @Composable () -> Unit = { Text(stringResource(R.string.new_direction_name)) }

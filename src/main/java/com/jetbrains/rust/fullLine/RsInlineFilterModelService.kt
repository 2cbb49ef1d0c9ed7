/*
 * Chooses the Rust relevance-model provider that matches a filter model state.
 */
package com.jetbrains.rust.fullLine

import com.intellij.ml.inline.completion.impl.relevance.FilterModelService
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.MLCompletionRelevanceModelProvider

class RsInlineFilterModelService(filterModelState: FilterModelState) : FilterModelService() {
  /**
   * `UseVersion2` picks the second-version provider; every other state falls back to the first.
   */
  override val modelProvider: MLCompletionRelevanceModelProvider = when(filterModelState) {
    FilterModelState.UseVersion2 -> RsFilterModelProviderV2()
    else -> RsFilterModelProvider()
  }
}

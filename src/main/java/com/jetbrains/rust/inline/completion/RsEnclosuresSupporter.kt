/*
 * Plugs the Rust enclosures lexer into the shared ML completion enclosure support.
 */
package com.jetbrains.rust.inline.completion

import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporterBase
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer

object RsEnclosuresSupporter : MLCompletionEnclosuresSupporterBase() {
  /**
   * Built on first access from the base class's definition.
   */
  override val lexer: MLCompletionLexer by lazy {
    RsEnclosuresLexer(definition)
  }
}

/*
 * Rust language kit contract, adding a required import fixer.
 */
package com.jetbrains.rust.inline.completion

import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit

interface RsMLCompletionLanguageKit : MLCompletionLanguageKit {
  val importFixer: RsImportFixer
}

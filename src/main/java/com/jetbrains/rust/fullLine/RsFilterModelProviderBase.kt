/*
 * Binds a relevance model to the Rust language and to the resource and model directories a
 * subclass passes in.
 */
package com.jetbrains.rust.fullLine

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.relevance.MLCompletionRelevanceModelProvider

import org.ixbetec.RsBundle
import org.ixbetec.lang.RsLanguage

abstract class RsFilterModelProviderBase(resourceDirectory: String, modelDirectory: String) : MLCompletionRelevanceModelProvider(
  RsBundle.message("rust"),
  resourceDirectory,
  modelDirectory,
) {
  /**
   * Only Rust is accepted; any other language is reported as unsupported.
   */
  override fun isLanguageSupported(language: Language): Boolean {
    return language == RsLanguage
  }
}

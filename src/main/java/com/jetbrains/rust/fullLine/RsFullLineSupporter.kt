/*
 * Registers Rust with full-line inline completion, connecting the Rust formatter, import fixer,
 * string-literal, enclosure and suggestion-enrichment helpers, the default local native model, and
 * the relevance filter. Several members are built lazily, so nothing is constructed until the
 * completion framework first reads them. The filter service reads the default language settings,
 * so its model version follows the filter state configured there.
 */
package com.jetbrains.rust.fullLine

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporterBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService
import com.intellij.util.PlatformUtils
import com.jetbrains.rust.inline.completion.RsEnclosuresSupporter
import com.jetbrains.rust.inline.completion.RsImportFixer
import com.jetbrains.rust.inline.completion.RsMLCompletionLanguageKit
import com.jetbrains.rust.inline.completion.RsStringLiteralSupporter
import com.jetbrains.rust.inline.completion.RsSuggestionEnricher

import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.LangState
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.supporters.BaseFullLineLanguageSupporter
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings
import org.jetbrains.completion.full.line.models.ModelType
import org.ixbetec.lang.RsLanguage

class RsFullLineSupporter : BaseFullLineLanguageSupporter(), RsMLCompletionLanguageKit {
  /**
   * Lazy, so the formatter is created on first use and then shared.
   */
  override val defaultFormatter: CodeFormatter by lazy { RsCodeFormatter() }
  override val showInSettings: Boolean = true
  override val langState: LangState = LangState(isMultilineAllowed = true)

  override val defaultModelSettings: ModelSettings = ModelSettings(
    RsLanguage,
    null,
    null,
    "0.1.35-native-llama-bundle",
    ModelType.LocalNativeLlama,
  )

  override val defaultLanguageSettings: FullLineLanguageSettings = FullLineLanguageSettings(filterModelState = FilterModelState.UseVersion2)
  /**
   * Refreshing the model at startup happens only when running inside RustRover.
   */
  override val shouldRefreshModelOnStartup: Boolean = PlatformUtils.isRustRover()

  override val importFixer = RsImportFixer
  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter = RsStringLiteralSupporter
  /**
   * Lazy because the enricher receives this supporter, which must already be built.
   */
  override val suggestionEnricher: SuggestionEnricher by lazy { RsSuggestionEnricher(this) }
  override val enclosures: MLCompletionEnclosuresSupporterBase by lazy { RsEnclosuresSupporter }

  /**
   * With the default state `UseVersion2`, the service ends up with `RsFilterModelProviderV2`.
   */
  @Suppress("DEPRECATION")
  override val filterModelService: RelevanceModelService by lazy { RsInlineFilterModelService(defaultLanguageSettings.filterModelState) }
}

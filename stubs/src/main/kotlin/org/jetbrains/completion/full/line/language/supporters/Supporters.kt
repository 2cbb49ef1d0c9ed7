// Stand-in for the full-line completion plug-in's language supporters: BaseFullLineLanguageSupporter, FullLineLanguageSettings.
package org.jetbrains.completion.full.line.language.supporters

import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.LangState
import org.jetbrains.completion.full.line.language.ModelSettings

abstract class BaseFullLineLanguageSupporter {
    abstract val defaultFormatter: CodeFormatter
    abstract val showInSettings: Boolean
    abstract val langState: LangState
    abstract val defaultModelSettings: ModelSettings
    abstract val defaultLanguageSettings: FullLineLanguageSettings
    abstract val shouldRefreshModelOnStartup: Boolean
}

class FullLineLanguageSettings(val filterModelState: FilterModelState)

package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.InlineCompletionLanguageContextCollector

/** Named unqualified by [RustInlineCompletionContextCollector]. */
typealias ExpansionBuilder = InlineCompletionLanguageContextCollector.ExpansionBuilder

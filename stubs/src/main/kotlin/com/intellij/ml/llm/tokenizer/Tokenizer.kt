// Stand-in for the host LLM plug-in's Tokenizer: words and signs count as tokens, up to a budget.
package com.intellij.ml.llm.tokenizer

class Tokenizer(val maxTokens: Int) {
    fun countTokens(text: String): Int = Regex("""\w+|[^\s\w]""").findAll(text).count()
}

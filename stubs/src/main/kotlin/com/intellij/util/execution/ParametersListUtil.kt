// Stand-in for the host's ParametersListUtil: splits a command line into tokens.
package com.intellij.util.execution

object ParametersListUtil {
    /**
     * Splits [text] on whitespace outside quotes. Double quotes, and single quotes when
     * [supportSingleQuotes], group a token; with [keepQuotes] the quote characters stay in it.
     */
    @JvmStatic
    fun parse(text: String, keepQuotes: Boolean, supportSingleQuotes: Boolean): List<String> {
        val tokens = mutableListOf<String>()
        val token = StringBuilder()
        var inToken = false
        var quote: Char? = null
        for (c in text) {
            when {
                quote != null && c == quote -> {
                    quote = null
                    if (keepQuotes) token.append(c)
                }
                quote != null -> token.append(c)
                c == '"' || (supportSingleQuotes && c == '\'') -> {
                    quote = c
                    inToken = true
                    if (keepQuotes) token.append(c)
                }
                c.isWhitespace() -> {
                    if (inToken) tokens.add(token.toString())
                    token.setLength(0)
                    inToken = false
                }
                else -> {
                    token.append(c)
                    inToken = true
                }
            }
        }
        if (inToken) tokens.add(token.toString())
        return tokens
    }
}

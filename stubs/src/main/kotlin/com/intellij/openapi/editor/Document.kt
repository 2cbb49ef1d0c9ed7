// Stand-in for the host's Document: text in memory with a modification stamp and line lookups.
package com.intellij.openapi.editor

import com.intellij.openapi.util.UserDataHolderBase

class Document(text: CharSequence) : UserDataHolderBase() {
    private var content: String = text.toString()

    @Volatile
    var modificationStamp: Long = 0
        private set

    val text: String get() = content
    val charsSequence: CharSequence get() = content
    val immutableCharSequence: CharSequence get() = content
    val textLength: Int get() = content.length
    val lineCount: Int get() = lineStarts().size

    fun setText(text: CharSequence) = edit { text.toString() }

    fun insertString(offset: Int, s: CharSequence) = edit { content.substring(0, offset) + s + content.substring(offset) }

    fun deleteString(start: Int, end: Int) = edit { content.removeRange(start, end) }

    fun replaceString(start: Int, end: Int, s: CharSequence) = edit { content.replaceRange(start, end, s) }

    fun getLineNumber(offset: Int): Int = lineStarts().indexOfLast { it <= offset }.coerceAtLeast(0)

    fun getLineStartOffset(line: Int): Int = lineStarts()[line]

    fun getLineEndOffset(line: Int): Int = lineStarts().getOrNull(line + 1)?.minus(1) ?: content.length

    private fun lineStarts(): List<Int> = listOf(0) + content.indices.filter { content[it] == '\n' }.map { it + 1 }

    /**
     * Edits need no write action here, unlike IntelliJ's Document.
     */
    private fun edit(change: () -> String) {
        synchronized(this) {
            content = change()
            modificationStamp++
        }
    }
}

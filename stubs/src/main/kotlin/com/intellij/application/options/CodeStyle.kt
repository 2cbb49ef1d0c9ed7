// Stand-in for the host's CodeStyle, CodeStyleSettings and their indent options.
package com.intellij.application.options

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

class IndentOptions(@JvmField var INDENT_SIZE: Int = 4)

class CodeStyleSettings {
    private val indentOptions = IndentOptions()

    /**
     * Ignores both arguments; the host picks options by the document's language.
     */
    fun getIndentOptionsByDocument(project: Project?, document: Document): IndentOptions = indentOptions
}

object CodeStyle {
    private val defaultSettings = CodeStyleSettings()

    @JvmStatic
    fun getSettings(project: Project): CodeStyleSettings = project.service()

    @JvmStatic
    fun getDefaultSettings(): CodeStyleSettings = defaultSettings
}

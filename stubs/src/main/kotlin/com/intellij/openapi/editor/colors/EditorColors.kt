// Stand-in for the host's colour scheme: EditorColorsManager, EditorColorsScheme and TextAttributesKey.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.util.concurrent.ConcurrentHashMap

class TextAttributesKey private constructor(val externalName: String, val fallbackAttributeKey: TextAttributesKey?) {
    /**
     * Every key's defaults are empty attributes with no colours, so getAttributes never yields a
     * colour here, unlike IntelliJ, where the colour schemes give keys their colours.
     */
    val defaultAttributes = TextAttributes()

    override fun toString(): String = externalName

    companion object {
        private val keys = ConcurrentHashMap<String, TextAttributesKey>()

        @JvmStatic
        @JvmOverloads
        fun createTextAttributesKey(externalName: String, fallbackAttributeKey: TextAttributesKey? = null): TextAttributesKey =
            keys.computeIfAbsent(externalName) { TextAttributesKey(it, fallbackAttributeKey) }
    }
}

class EditorColorsScheme {
    fun getAttributes(key: TextAttributesKey?): TextAttributes? =
        key?.let { it.fallbackAttributeKey?.let(::getAttributes) ?: it.defaultAttributes }
}

object EditorColorsManager {
    val globalScheme = EditorColorsScheme()

    @JvmStatic
    fun getInstance(): EditorColorsManager = this
}

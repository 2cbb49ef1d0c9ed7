// Stand-in for the host's Language, ASTNode, ParserDefinition, PsiParser and LanguageParserDefinitions.
package com.intellij.lang

import com.intellij.ide.plugins.PluginXml
import com.intellij.lexer.Lexer
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

open class Language(val id: String) {
    override fun toString(): String = "Language: $id"
}

interface ASTNode {
    val elementType: IElementType
    val text: String
    val textRange: TextRange
    val psi: PsiElement
    fun findChildByType(type: IElementType): ASTNode?
}

interface PsiParser {
    fun parse(root: IElementType, builder: PsiBuilder): ASTNode
}

/** Leaves are made by the host; [createElement] makes the composite node (its own PSI) of a type. */
interface ParserDefinition {
    fun createLexer(project: Project?): Lexer
    fun createParser(project: Project?): PsiParser
    fun getFileNodeType(): IElementType
    fun getWhitespaceTokens(): TokenSet
    fun getCommentTokens(): TokenSet
    fun createElement(type: IElementType): PsiElement
    fun createFile(viewProvider: FileViewProvider): PsiFile
}

object LanguageParserDefinitions {
    private val definitions = java.util.concurrent.ConcurrentHashMap<String, ParserDefinition>()

    /** The `lang.parserDefinition` registered in plugin.xml for [language]. */
    fun forLanguage(language: Language): ParserDefinition? = definitions[language.id]
        ?: PluginXml.extensions("com.intellij.lang.parserDefinition").firstOrNull { it.getAttribute("language") == language.id }
            ?.let { definitions.getOrPut(language.id) { PluginXml.instantiate(it.getAttribute("implementationClass")) as ParserDefinition } }
}

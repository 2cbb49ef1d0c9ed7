/*
 * Connects the Rust language to the IntelliJ parsing infrastructure. It supplies the lexer, the
 * recursive-descent parser, the file element type, and the whitespace and comment token sets. It
 * also says how finished AST nodes become PSI elements and files.
 */
package org.ixbetec.lang.core.parser

import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiParser
import com.intellij.lexer.Lexer
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import org.ixbetec.lang.RsLanguage
import org.ixbetec.lang.core.lexer.RsLexer
import org.ixbetec.lang.core.psi.RS_COMMENTS
import org.ixbetec.lang.core.psi.RsElementType
import org.ixbetec.lang.core.psi.RsFile

class RsParserDefinition : ParserDefinition {
    override fun createLexer(project: Project?): Lexer = RsLexer()
    override fun createParser(project: Project?): PsiParser = RustParser()
    /**
     * RustParser compares the root against FILE to choose between parsing items and parsing one
     * expression.
     */
    override fun getFileNodeType(): IElementType = FILE
    override fun getWhitespaceTokens(): TokenSet = WHITE_SPACES
    override fun getCommentTokens(): TokenSet = RS_COMMENTS
    /**
     * Every composite node type must be an RsElementType, whose factory builds the PSI element;
     * any other type fails the cast.
     */
    override fun createElement(type: IElementType): PsiElement = (type as RsElementType).factory.apply(type)
    override fun createFile(viewProvider: FileViewProvider): PsiFile = RsFile(viewProvider)

    companion object {
        @JvmField
        val FILE = IElementType("RS_FILE", RsLanguage)
        private val WHITE_SPACES = TokenSet.create(TokenType.WHITE_SPACE)
    }
}

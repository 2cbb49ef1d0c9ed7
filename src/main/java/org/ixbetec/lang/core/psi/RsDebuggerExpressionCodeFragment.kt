package org.ixbetec.lang.core.psi

import com.intellij.lang.PsiBuilder
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.source.PsiFileImpl
import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.RsFileType
import org.ixbetec.lang.RsLanguage
import org.ixbetec.lang.core.parser.RsParserDefinition
import org.ixbetec.lang.core.parser.RustParser
import org.ixbetec.lang.core.psi.ext.RsElement
import org.ixbetec.lang.core.psi.ext.RsInferenceContextOwner

/**
 * An expression typed in the debugger, parsed on its own. Its names resolve from [context], the element
 * where the program stopped.
 */
class RsDebuggerExpressionCodeFragment(project: Project, text: CharSequence, override val context: RsElement) :
    PsiFileImpl(TYPE, FileViewProvider(PsiManager.getInstance(project), null, text, RsFileType)), RsInferenceContextOwner {

    init {
        RustParser().parse(TYPE, PsiBuilder(RsParserDefinition(), text, this))
    }

    private companion object {
        val TYPE = IElementType("RS_DEBUGGER_EXPRESSION_CODE_FRAGMENT", RsLanguage)
    }
}

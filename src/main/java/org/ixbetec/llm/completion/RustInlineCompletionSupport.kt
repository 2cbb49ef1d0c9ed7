/*
 * Decides whether inline completion applies at the caret in a Rust file and picks the process for
 * it. All checks run in a read action. The caret must be on whitespace. Whitespace directly inside
 * a block gives a block process, unless it follows a return, continue or break statement.
 * Whitespace inside the member list of a trait or impl gives a trait-or-impl process. Any other
 * position gives null.
 */
package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.ml.llm.completion.inline.InlineCodeCompletionProcess
import com.intellij.ml.llm.completion.inline.InlineCompletionLanguageSupport
import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiUtilCore
import org.ixbetec.lang.RsLanguage
import org.ixbetec.lang.core.psi.RsBlock
import org.ixbetec.lang.core.psi.RsBreakExpr
import org.ixbetec.lang.core.psi.RsContExpr
import org.ixbetec.lang.core.psi.RsExprStmt
import org.ixbetec.lang.core.psi.RsFile
import org.ixbetec.lang.core.psi.RsMembers
import org.ixbetec.lang.core.psi.RsRetExpr
import org.ixbetec.lang.core.psi.RsTraitItem
import org.ixbetec.lang.core.psi.ext.RsTraitOrImpl
import org.ixbetec.openapiext.createSmartPointer

class RustInlineCompletionSupport : InlineCompletionLanguageSupport {
    override suspend fun tryCreateCompletionProcess(context: InlineCodeCompletionContext): InlineCodeCompletionProcess? =
        readAction {
            val psiFile = context.editor.virtualFile.findPsiFile(context.project)
            // Files that are not Rust files, or whose language is not RsLanguage, get no
            // completion.
            if (psiFile !is RsFile || psiFile.language != RsLanguage) return@readAction null
            val initial = PsiUtilCore.getElementAtOffset(psiFile, context.offset)
            // Only whitespace qualifies, so a caret inside a token or identifier gets no
            // completion.
            if (initial !is PsiWhiteSpace) return@readAction null
            when (val parent = initial.parent) {
                is RsBlock -> {
                    val prev = initial.prevSibling
                    // For example, a blank line directly after `return;` makes prev an RsExprStmt
                    // holding an RsRetExpr, so no completion is offered there.
                    val emptyReturn = prev is RsExprStmt && (prev.expr is RsRetExpr || prev.expr is RsContExpr || prev.expr is RsBreakExpr)
                    if (emptyReturn) {
                        return@readAction null
                    } else {
                        RustBlockInlineCompletionProcess(parent.createSmartPointer(), context)
                    }
                }
                is RsMembers -> {
                    // The member list's parent must be a trait or impl, or the result is null;
                    // isTrait is true only for an RsTraitItem, and every other case is worded as
                    // an impl.
                    RustTraitOrImplInlineCompletionProcess(
                        (parent.parent as? RsTraitOrImpl)?.createSmartPointer() ?: return@readAction null,
                        parent.parent is RsTraitItem,
                        context
                    )
                }
                else -> null
            }
        }

    override val isExperimental = false
}

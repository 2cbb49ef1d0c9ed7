/*
 * Colors identifiers according to their parent node. A declaration, module, method call, macro
 * call or called path gets the attributes key RUST_ plus its kind; any other identifier is left as
 * it is.
 */
package org.ixbetec.ide.annotator

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.PsiElement
import org.ixbetec.lang.core.psi.RsElementTypes.*
import org.ixbetec.lang.core.psi.ext.elementType

/**
 * Colors the names of declarations, of called functions and methods, and of macro calls.
 */
class RsHighlightingAnnotator : Annotator {
    override fun annotate(element: PsiElement, holder: AnnotationHolder) {
        if (element.elementType != IDENTIFIER) return
        val parent = element.parent ?: return
        val kind = when (parent.elementType) {
            // A function directly inside a MEMBERS node counts as a method.
            FUNCTION -> if (parent.parent?.elementType == MEMBERS) "METHOD" else "FUNCTION"
            // The key name comes from the element type's text form.
            STRUCT_ITEM, ENUM_ITEM, TRAIT_ITEM, TYPE_ALIAS, CONSTANT, MACRO, ENUM_VARIANT -> parent.elementType.toString()
            MOD_ITEM, MOD_DECL_ITEM -> "MODULE"
            METHOD_CALL_EXPR -> "METHOD_CALL"
            PATH -> when {
                parent.parent?.elementType == MACRO_CALL -> "MACRO_CALL"
                // Only the last segment of a path that is the callee of a call: in foo::bar(x),
                // bar is colored and foo is not.
                parent.lastChild == element && parent.parent?.let { it.elementType == PATH_EXPR && it.parent?.elementType == CALL_EXPR && it.parent?.firstChild == it } == true -> "FUNCTION_CALL"
                else -> return
            }
            else -> return
        }
        // A silent annotation adds only the color, with no message.
        holder.newSilentAnnotation(HighlightSeverity.INFORMATION).range(element)
            .textAttributes(TextAttributesKey.createTextAttributesKey("RUST_$kind")).create()
    }
}

package org.ixbetec.lang.utils

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.SmartPsiFileRange

/**
 * The other places an error with [errorCode] points at ([spots], each with its description), and the two
 * places joined by an arrow ([connection]).
 */
class SecondarySpot(val errorCode: String?, val spots: List<Pointer>?, val connection: Pair<Pointer, Pointer>?) {
    sealed class Pointer(val description: String) {
        class PsiBased(val element: SmartPsiElementPointer<out PsiElement>, description: String) : Pointer(description)
        class TextRangeBased(val textRange: SmartPsiFileRange, description: String) : Pointer(description)
    }

    companion object {
        val ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("ORG_IXBETEC_SECONDARY_SPOT")
    }
}

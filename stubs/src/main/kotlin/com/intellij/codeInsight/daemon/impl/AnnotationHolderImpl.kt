// Stand-in for the host's AnnotationHolderImpl and AnnotationSessionImpl: one annotator run over elements of a file.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationBuilder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class AnnotationSessionImpl(file: PsiFile) {
    companion object {
        /**
         * batchMode is ignored here, unlike the host, whose session records it.
         */
        @JvmStatic
        fun <T> computeWithSession(file: PsiFile, batchMode: Boolean, annotator: Annotator, block: (AnnotationHolder) -> T): T =
            block(AnnotationHolderImpl(AnnotationSessionImpl(file), annotator))
    }
}

class AnnotationHolderImpl(session: AnnotationSessionImpl, private val annotator: Annotator) : ArrayList<Annotation>(), AnnotationHolder {
    override fun newSilentAnnotation(severity: HighlightSeverity) = AnnotationBuilder { add(it) }

    fun runAnnotatorWithContext(element: PsiElement) = annotator.annotate(element, this)
}

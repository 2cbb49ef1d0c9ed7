// Stand-in for the host's annotators: Annotator, AnnotationHolder (the annotations made so far), Annotation and its builder.
package com.intellij.lang.annotation

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface Annotator {
    fun annotate(element: PsiElement, holder: AnnotationHolder)
}

interface AnnotationHolder : Iterable<Annotation> {
    fun newSilentAnnotation(severity: HighlightSeverity): AnnotationBuilder
}

class Annotation(val startOffset: Int, val endOffset: Int, val textAttributes: TextAttributesKey?)

class AnnotationBuilder(private val sink: (Annotation) -> Unit) {
    private var range: TextRange? = null
    private var key: TextAttributesKey? = null

    fun range(element: PsiElement): AnnotationBuilder = apply { range = element.textRange }

    fun textAttributes(key: TextAttributesKey): AnnotationBuilder = apply { this.key = key }

    /**
     * Calling create() without range() throws here, while the platform's builder falls back to the
     * range of the element being annotated.
     */
    fun create() = range!!.let { sink(Annotation(it.startOffset, it.endOffset, key)) }
}

/*
 * Turns the Rust highlighting annotator's output for one PSI element into highlighted ranges for
 * an inline completion suggestion. It opens an annotation session on the element's containing file
 * and runs the annotator on that element alone. It then pairs each produced annotation with text
 * attributes looked up in the global colour scheme.
 */
package com.jetbrains.rust.inline.completion

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.codeInsight.daemon.impl.AnnotationSessionImpl
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.ml.inline.completion.features.correctness.HighlightedRange
import com.intellij.ml.inline.completion.features.correctness.OnRangeElementsEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.ixbetec.ide.annotator.RsHighlightingAnnotator

class RsHighlightingEnricher : OnRangeElementsEnrichmentTool() {
  override fun runForElement(originalFile: PsiFile, suggestionOffset: Int, suggestion: String, element: PsiElement): List<SpecialRange> {
    // The session uses the element's own file, which may differ from originalFile.
    val fromFile = element.containingFile

    // The false argument and the annotator instance configure the session, and the lambda's result
    // becomes the method's result.
    return AnnotationSessionImpl.computeWithSession(
      fromFile,
      false,
      RsHighlightingAnnotator()) { holder: AnnotationHolder ->
      (holder as AnnotationHolderImpl).runAnnotatorWithContext(element)

      // Offsets are taken from the annotation unchanged, so they are relative to fromFile.
      return@computeWithSession holder.mapNotNull { annotation ->
        val highlightingAttributes =
          EditorColorsManager.getInstance().globalScheme.getAttributes(annotation.textAttributes)

        val range = TextRange(annotation.startOffset, annotation.endOffset)
        HighlightedRange(range, highlightingAttributes!!)
      }
    }
  }

}

/*
 * Converts problems found by one Rust inspection into correctness errors located inside a
 * completion suggestion. Descriptors that fall outside the suggestion are dropped.
 */
package com.jetbrains.rust.inline.completion

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.InspectionBasedEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.psi.PsiFile
import org.ixbetec.ide.inspections.RsLocalInspectionTool

/**
 * When experimental is set, every reported error is downgraded to ACCEPTABLE.
 */
open class RsInspectionBasedChecker(inspection: RsLocalInspectionTool, private val experimental: Boolean = false) : InspectionBasedEnrichmentTool(inspection) {

  override fun convertInspectionsResults(originalPsi: PsiFile, offset: Int, suggestion: String, problemDescriptors: List<ProblemDescriptor>): List<SpecialRange> {
    return problemDescriptors.mapNotNull { mapProblemDescriptor(offset, suggestion, it) }
  }

  protected open fun mapProblemDescriptor(offset: Int, suggestion: String, descriptor: ProblemDescriptor): CorrectnessError? {
    // A descriptor with no location inside the suggestion yields null and is filtered out by
    // mapNotNull.
    val location = getLocationInSuggestion(descriptor, offset, suggestion) ?: return null
    val severity = if (experimental) Severity.ACCEPTABLE else getErrorSeverity(descriptor)
    // The error is tagged with the wrapped inspection's id.
    return CorrectnessError(location, severity, toolWrapper.id)
  }

  /**
   * Subclasses can override this to grade problems, and it is ignored when experimental is set.
   */
  open fun getErrorSeverity(descriptor: ProblemDescriptor): Severity {
    return Severity.CRITICAL
  }
}

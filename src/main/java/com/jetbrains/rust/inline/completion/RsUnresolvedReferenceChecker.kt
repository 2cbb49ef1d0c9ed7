package com.jetbrains.rust.inline.completion

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.ml.inline.completion.features.correctness.Severity
import org.ixbetec.ide.inspections.RsLocalInspectionTool

/**
 * An unresolved reference is acceptable when the kit's import fixer would add the import by itself.
 */
class RsUnresolvedReferenceChecker(private val supporter: RsMLCompletionLanguageKit, inspection: RsLocalInspectionTool) : RsInspectionBasedChecker(inspection) {
  override fun getErrorSeverity(descriptor: ProblemDescriptor): Severity {
    val fixes = supporter.importFixer.filterApplicableFixes(descriptor.startElement, descriptor.fixes)
    return if (fixes.isEmpty()) Severity.CRITICAL else Severity.ACCEPTABLE
  }
}

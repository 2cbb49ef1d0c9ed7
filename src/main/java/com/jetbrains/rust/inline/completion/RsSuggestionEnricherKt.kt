/*
 * Assembles the checkers that RsSuggestionEnricher runs against a suggestion. One part is a fixed
 * list of custom tools. The other wraps each registered Rust local inspection that qualifies for
 * full-line auto-application.
 */
@file:JvmName("RsSuggestionEnricherKt")

package com.jetbrains.rust.inline.completion

import com.intellij.codeHighlighting.HighlightDisplayLevel
import com.intellij.codeInspection.LocalInspectionEP
import com.intellij.ml.inline.completion.features.correctness.EnrichmentTool
import org.ixbetec.ide.inspections.AutoApplicabilityForFullLine
import org.ixbetec.ide.inspections.RsAssociatedTypeMismatchInspection
import org.ixbetec.ide.inspections.RsExperimentalChecksInspection
import org.ixbetec.ide.inspections.RsExperimentalTraitObligationsInspection
import org.ixbetec.ide.inspections.RsExperimentalUnresolvedMethodInspection
import org.ixbetec.ide.inspections.RsExperimentalUnresolvedPathInspection
import org.ixbetec.ide.inspections.RsLocalInspectionTool
import org.ixbetec.ide.inspections.RsUnresolvedMethodInspection
import org.ixbetec.ide.inspections.RsUnresolvedPathInspection
import org.ixbetec.lang.RsLanguage

/**
 * Type checking appears in both experimental and non-experimental forms, and the four
 * unresolved-reference checkers share the language kit.
 */
internal fun getCustomEnrichmentTools(supporter: RsMLCompletionLanguageKit): List<EnrichmentTool> = listOf(
    RsSyntaxErrorEnrichmentTool(),
    RsTypeCheckInspectionBasedChecker(experimental = true),
    RsTypeCheckInspectionBasedChecker(experimental = false),
    RsInspectionBasedChecker(RsExperimentalTraitObligationsInspection(), experimental = true),
    RsInspectionBasedChecker(RsExperimentalChecksInspection(), experimental = true),
    RsUnresolvedReferenceChecker(supporter, RsUnresolvedPathInspection()),
    RsUnresolvedReferenceChecker(supporter, RsUnresolvedMethodInspection()),
    RsUnresolvedReferenceChecker(supporter, RsExperimentalUnresolvedPathInspection()),
    RsUnresolvedReferenceChecker(supporter, RsExperimentalUnresolvedMethodInspection()),
    RsInspectionBasedChecker(RsAssociatedTypeMismatchInspection())
)

/**
 * Registered inspections are kept only if they are Rust, error level and enabled by default. Each
 * survivor is instantiated before the type check, so tools are created even for those later
 * dropped as not being RsLocalInspectionTool or not AutoApplicable.
 */
internal fun getAutoApplicableInspectionCheckers(): List<RsInspectionBasedChecker> = LocalInspectionEP.LOCAL_INSPECTION.extensionList
    .asSequence()
    .filter { it.language == RsLanguage.id }
    .filter { it.level == HighlightDisplayLevel.ERROR.name }
    .filter { it.enabledByDefault }
    .map { it.instantiateTool() }
    .filterIsInstance<RsLocalInspectionTool>()
    .filter { it.useInFullLine == AutoApplicabilityForFullLine.AutoApplicable }
    .map { RsInspectionBasedChecker(it) }
    .toList()

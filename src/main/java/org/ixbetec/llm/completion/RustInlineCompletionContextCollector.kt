/*
 * Builds a condensed Rust source context for inline completion by walking PSI outward from the
 * completion place. `start` picks a root (the outermost enclosing function, else the outermost
 * trait or impl, else the file), enqueues it with the references in its signature and body, and
 * installs an access filter tied to the place's position. The processor then calls `expandLevel`
 * for each element it decides to open. Each expander writes a shortened rendering to the builder:
 * doc comments, headers, elided bodies, and nested items as expandable placeholders. It also
 * enqueues the type references it meets. `isAccessible` decides which members appear.
 */
package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.InlineCompletionLanguageContextCollector
import com.intellij.ml.llm.completion.inline.addChildrenFiltering
import com.intellij.ml.llm.completion.inline.addElementText
import com.intellij.ml.llm.completion.inline.addExpandable
import com.intellij.ml.llm.completion.inline.addText
import com.intellij.ml.llm.completion.inline.docComments
import com.intellij.ml.llm.completion.inline.process
import com.intellij.ml.llm.completion.inline.processRange
import com.intellij.ml.llm.completion.inline.skip
import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.trustedStringBuilders.getPrivacyConst
import com.intellij.psi.PsiElement
import com.intellij.psi.search.PsiSearchScopeUtil
import com.intellij.psi.util.isAncestor
import com.intellij.psi.util.parentsOfType
import org.ixbetec.lang.core.psi.RsConstant
import org.ixbetec.lang.core.psi.RsEnumItem
import org.ixbetec.lang.core.psi.RsEnumVariant
import org.ixbetec.lang.core.psi.RsFile
import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.RsImplItem
import org.ixbetec.lang.core.psi.RsModItem
import org.ixbetec.lang.core.psi.RsNamedFieldDecl
import org.ixbetec.lang.core.psi.RsStructItem
import org.ixbetec.lang.core.psi.RsTraitItem
import org.ixbetec.lang.core.psi.RsTupleFieldDecl
import org.ixbetec.lang.core.psi.RsTypeAlias
import org.ixbetec.lang.core.psi.RsUseItem
import org.ixbetec.lang.core.psi.ext.RsElement
import org.ixbetec.lang.core.psi.ext.RsFieldDecl
import org.ixbetec.lang.core.psi.ext.RsMod
import org.ixbetec.lang.core.psi.ext.RsStructOrEnumItemElement
import org.ixbetec.lang.core.psi.ext.RsTraitOrImpl
import org.ixbetec.lang.core.psi.ext.block
import org.ixbetec.lang.core.psi.ext.body
import org.ixbetec.lang.core.psi.ext.expandedMembers
import org.ixbetec.lang.core.psi.ext.itemsAndMacros

@Suppress("UnstableApiUsage")
class RustInlineCompletionContextCollector : InlineCompletionLanguageContextCollector {

    override fun start(place: PsiElement, processor: Processor) {
        // Outermost enclosing function, otherwise the outermost trait or impl
        val parentElement = place.parentsOfType<RsFunction>().lastOrNull()
            ?: place.parentsOfType<RsTraitOrImpl>().lastOrNull()

        // For a function root, the return type, parameters and the whole body are scanned for
        // references, so types used anywhere inside the caret's function become candidates.
        if (parentElement is RsFunction) {
            processor.enqueue(parentElement)
            processor.enqueueAllReferencesUnder(parentElement.retType)
            processor.enqueueAllReferencesUnder(parentElement.valueParameterList)
            processor.enqueueAllReferencesUnder(parentElement.block)
        }
        else if (parentElement is RsTraitItem) {
            processor.enqueue(parentElement)
            // A trait root contributes only its supertrait bounds, not the types used inside its
            // members.
            processor.enqueueAllReferencesUnder(parentElement.typeParamBounds)
        }
        else if (parentElement is RsImplItem) {
            processor.enqueue(parentElement)
            // For an impl, both the implementing type and the implemented trait are scanned;
            // either may be null, for example an inherent impl has no trait reference.
            processor.enqueueAllReferencesUnder(parentElement.typeReference)
            processor.enqueueAllReferencesUnder(parentElement.traitRef)
        }
        else {
            // Outside any function, trait or impl, for example at module level, the whole file is
            // the root.
            processor.enqueue(place.containingFile)
        }

        // An element passes the access filter only when the completion place lies inside that
        // element's use scope.
        processor.setupAccessFilter { PsiSearchScopeUtil.isInScope(it.useScope, place) }
    }

    /**
     * Elements from non-Rust files, or files the PSI manager does not count as part of the
     * project, are rejected.
     */
    override fun accept(element: PsiElement): Boolean {
        val containingFile = element.containingFile
        return containingFile is RsFile
                && element.manager.isInProject(containingFile)
    }

    override fun expandLevel(element: PsiElement, builder: ExpansionBuilder, processor: Processor) {
        // Element types not listed here produce no output. Named fields end in ",\n" so each sits
        // on its own line, while tuple fields end in ", " so `(A, B)` stays inline.
        when (element) {
            is RsFile -> expandFile(element, builder, processor)
            is RsModItem -> expandModItem(element, builder, processor)
            is RsFunction -> expandFunction(element, builder, processor)
            is RsConstant -> expandConstant(element, builder, processor)
            is RsStructItem -> expandStruct(element, builder, processor)
            is RsNamedFieldDecl -> expandFieldDecl(element, ",\n".getPrivacyConst(), builder, processor)
            is RsTupleFieldDecl -> expandFieldDecl(element, ", ".getPrivacyConst(), builder, processor)
            is RsEnumItem -> expandEnumItem(element, builder, processor)
            is RsEnumVariant -> expandEnumVariant(element, builder, processor)
            is RsTraitOrImpl -> expandTraitOrImpl(element, builder, processor)
        }
    }

    private fun expandFile(file: RsFile, builder: ExpansionBuilder, processor: Processor) {
        expandMod(file, builder, processor)
    }

    private fun expandModItem(modItem: RsModItem, builder: ExpansionBuilder, processor: Processor) {

        // The module body is emitted between its braces, with the module's items rendered by
        // `expandMod` in place of the original contents.
        addChildrenWithProcessBetweenBraces(
            builder,
            processor,
            modItem,
            modItem.lbrace,
            modItem.rbrace,
        ) {
            expandMod(modItem, builder, processor)
        }

        // The trailing newline keeps the next sibling item from starting on the closing brace's
        // line.
        builder.addText("\n".getPrivacyConst())
    }

    private fun addChildrenWithProcessBetweenBraces(
        builder: ExpansionBuilder,
        processor: Processor,
        element: PsiElement,
        lbrace: PsiElement?,
        rbrace: PsiElement?,
        needsNewLine: Boolean = true,
        action: () -> Unit,
    ) {
        // True when this element does not contain the processor's completion element. This flag is
        // passed to `docComments` so the doc comment treatment can differ for code the caret is
        // not inside.
        val isAccessedAhead = !element.isAncestor(processor.completionElement)

        builder.addChildrenFiltering(element,
            processRange(docComments(skip(), isAccessedAhead), lbrace, rbrace) { l, r ->
                builder.addElementText(l)
                // Tuple struct parentheses pass false, giving `(i32, String)` on one line, while
                // braced bodies put their members below the opening brace.
                if (needsNewLine)
                    builder.addText("\n".getPrivacyConst())
                // The callback writes the members between the two brace texts. Any original text
                // between them is dropped in favour of this output.
                action()
                builder.addElementText(r)
            })
    }

    private fun expandMod(mod: RsMod, builder: ExpansionBuilder, processor: Processor) {
        // Use items are always copied verbatim and are never filtered by accessibility.
        // Declarations are added only when accessible, and any other entry of `itemsAndMacros` is
        // skipped.
        for (el in mod.itemsAndMacros) {
            when (el) {
                is RsUseItem -> {
                    builder.addElementText(el)
                    builder.addText("\n".getPrivacyConst())
                }
                is RsFunction,
                is RsConstant,
                is RsStructOrEnumItemElement,
                is RsTraitOrImpl,
                is RsTypeAlias,
                is RsModItem,
                -> if (processor.isAccessible(el))
                    // Each declaration is added as an expandable with empty placeholder text, and
                    // it is rendered by `expandLevel` only if the processor expands it.
                    builder.addExpandable(el, "".getPrivacyConst())
            }
        }
    }

    private fun expandFunction(function: RsFunction, builder: ExpansionBuilder, processor: Processor) {
        val isAccessedAhead = !function.isAncestor(processor.completionElement)

        // The signature and doc comments are kept, and the body is replaced by an expandable `{
        // ... }` placeholder.
        builder.addChildrenFiltering(function,
            process(docComments(skip(), isAccessedAhead), function.body) {
                builder.addExpandable(it, "{ ... }".getPrivacyConst())
            })
        builder.addText("\n".getPrivacyConst())
        // Only signature types are enqueued here. References inside the body are enqueued only
        // when this function is the root chosen in `start`.
        processor.enqueueAllReferencesUnder(function.retType)
        // Each parameter is scanned separately; a null parameter list enqueues nothing.
        function.valueParameterList?.valueParameterList?.forEach { processor.enqueueAllReferencesUnder(it) }
    }

    private fun expandConstant(constant: RsConstant, builder: ExpansionBuilder, processor: Processor) {
        val isAccessedAhead = !constant.isAncestor(processor.completionElement)

        builder.addChildrenFiltering(constant,
            process(docComments(skip(), isAccessedAhead), constant.expr) { expr ->
                if (expr.textLength > 5)
                    builder.addExpandable(expr, "...".getPrivacyConst())
                else
                    builder.addElementText(expr)
            })
        builder.addText("\n".getPrivacyConst())
        // Enqueuing the declared type lets a struct or alias named in the constant's type be
        // collected as well.
        processor.enqueueAllReferencesUnder(constant.typeReference)
    }

    private fun expandStruct(struct: RsStructItem, builder: ExpansionBuilder, processor: Processor) {
        val isAccessedAhead = !struct.isAncestor(processor.completionElement)

        // Braced fields and tuple fields go through two chained `process` filters, each rendering
        // its list between its own delimiters.
        builder.addChildrenFiltering(struct,
            process(
                process(docComments(skip(), isAccessedAhead), struct.blockFields) { fields ->
                    addChildrenWithProcessBetweenBraces(
                        builder,
                        processor,
                        fields,
                        fields.lbrace,
                        fields.rbrace
                    ) {
                        // Only accessible named fields are added, each rendered later by
                        // `expandFieldDecl` with the ",\n" separator.
                        fields.namedFieldDeclList.forEach { field ->
                            if (processor.isAccessible(field))
                                builder.addExpandable(field, "".getPrivacyConst())
                        }
                    }
                },
                struct.tupleFields
            ) { fields ->
                addChildrenWithProcessBetweenBraces(
                    builder,
                    processor,
                    fields,
                    fields.lparen,
                    fields.rparen,
                    needsNewLine = false,
                ) {
                    // Tuple fields get the same accessibility check but use the ", " separator,
                    // since no newline follows the opening parenthesis.
                    fields.tupleFieldDeclList.forEach { field ->
                        if (processor.isAccessible(field))
                            builder.addExpandable(field, "".getPrivacyConst())
                    }
                }
            })

        builder.addText("\n".getPrivacyConst())
    }

    /**
     * The separator comes from the dispatch in `expandLevel` and is appended after the field text,
     * so the last field also ends with it.
     */
    private fun expandFieldDecl(fieldDecl: RsFieldDecl, separator: PSString, builder: ExpansionBuilder, processor: Processor) {
        val isAccessedAhead = !fieldDecl.isAncestor(processor.completionElement)

        builder.addChildrenFiltering(fieldDecl, docComments(skip(), isAccessedAhead))
        builder.addText(separator)
        // Enqueuing the field's type lets types used as fields be collected when the struct is
        // expanded.
        processor.enqueueAllReferencesUnder(fieldDecl.typeReference)
    }

    private fun expandEnumItem(item: RsEnumItem, builder: ExpansionBuilder, processor: Processor) {
        // Variants of the enum body are listed as expandables between its braces and rendered by
        // `expandEnumVariant`.
        expandWithInner(builder, processor, item, item.enumBody, { it.lbrace }, { it.rbrace }) { it.enumVariantList }
    }

    private fun expandEnumVariant(enumVariant: RsEnumVariant, builder: ExpansionBuilder, processor: Processor) {
        val isAccessedAhead = !enumVariant.isAncestor(processor.completionElement)
        builder.addChildrenFiltering(enumVariant, docComments(skip(), isAccessedAhead))
        builder.addText(",\n".getPrivacyConst())
        // References are enqueued for the whole variant, which covers the types in its tuple or
        // braced payload.
        processor.enqueueAllReferencesUnder(enumVariant)
    }

    private fun expandTraitOrImpl(traitOrImpl: RsTraitOrImpl, builder: ExpansionBuilder, processor: Processor) {
        // The members come from `expandedMembers`. For an impl, the trait and self type are
        // enqueued too; for a trait, the bounds are scanned only when it is the root in `start`.
        expandWithInner(builder, processor, traitOrImpl, traitOrImpl.members, { it.lbrace }, { it.rbrace }) { it.expandedMembers }
        if(traitOrImpl is RsImplItem) {
            processor.enqueueAllReferencesUnder(traitOrImpl.traitRef)
            processor.enqueueAllReferencesUnder(traitOrImpl.typeReference)
        }
    }

    /**
     * Shared renderer for items with a delimited inner body. The accessor lambdas pull the braces
     * and member list out of the `INNER` type, and a null inner leaves only the header and doc
     * comments.
     */
    private fun <INNER : RsElement> expandWithInner(
        builder: ExpansionBuilder,
        processor: Processor,
        element: RsElement,
        inner: INNER?,
        lbrace: (INNER) -> PsiElement?,
        rbrace: (INNER) -> PsiElement?,
        innerMembers: (INNER) -> List<PsiElement>,
    ) {
        val isAccessedAhead = !element.isAncestor(processor.completionElement)
        builder.addChildrenFiltering(element,
            process(docComments(skip(), isAccessedAhead), inner) {
                addChildrenWithProcessBetweenBraces(
                    builder,
                    processor,
                    it,
                    lbrace(it),
                    rbrace(it)
                ) {
                    // Inaccessible members are omitted without any placeholder, so the output does
                    // not show that they exist.
                    innerMembers(it).forEach { el ->
                        if (processor.isAccessible(el))
                            builder.addExpandable(el, "".getPrivacyConst())
                    }
                }
            })

        // A newline ends every item rendered by this helper, matching the other expanders.
        builder.addText("\n".getPrivacyConst())
    }
}

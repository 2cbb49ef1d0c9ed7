// Stand-in for the host LLM plug-in's context collection: a language's collector expands elements into text within a token budget.
package com.intellij.ml.llm.completion.inline

import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.trustedStringBuilders.getPrivacyConst
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement

interface InlineCompletionLanguageContextCollector {
    fun start(place: PsiElement, processor: Processor)
    fun accept(element: PsiElement): Boolean
    fun expandLevel(element: PsiElement, builder: ExpansionBuilder, processor: Processor)

    class Processor internal constructor(val completionElement: PsiElement) {
        internal val queue = ArrayDeque<PsiElement>()
        private val seen = HashSet<PsiElement>()
        private var accessFilter: (PsiElement) -> Boolean = { true }

        fun enqueue(element: PsiElement) {
            if (seen.add(element)) queue += element
        }

        fun enqueueAllReferencesUnder(element: PsiElement?) {
            element ?: return
            element.reference?.resolve()?.let(::enqueue)
            element.children.forEach(::enqueueAllReferencesUnder)
        }

        fun setupAccessFilter(filter: (PsiElement) -> Boolean) {
            accessFilter = filter
        }

        fun isAccessible(element: PsiElement): Boolean = accessFilter(element)
    }

    class ExpansionBuilder internal constructor() {
        internal val pieces = mutableListOf<Piece>()
    }
}

internal sealed class Piece
internal class TextPiece(val text: String) : Piece()
internal class ElementPiece(val element: PsiElement) : Piece()
internal class ExpandablePiece(val element: PsiElement, val placeholder: String) : Piece() {
    var expansion: List<Piece>? = null
}

typealias ChildFilter = (PsiElement) -> Boolean

fun InlineCompletionLanguageContextCollector.ExpansionBuilder.addText(text: PSString) {
    pieces += TextPiece(text.text)
}

fun InlineCompletionLanguageContextCollector.ExpansionBuilder.addElementText(element: PsiElement) {
    pieces += ElementPiece(element)
}

fun InlineCompletionLanguageContextCollector.ExpansionBuilder.addExpandable(element: PsiElement, placeholder: PSString) {
    pieces += ExpandablePiece(element, placeholder.text)
}

fun InlineCompletionLanguageContextCollector.ExpansionBuilder.addChildrenFiltering(element: PsiElement, filter: ChildFilter) {
    for (child in element.children) if (!filter(child)) addElementText(child)
}

fun skip(): ChildFilter = { it is PsiComment }

fun docComments(next: ChildFilter, keep: Boolean): ChildFilter = {
    if (it is PsiComment && Regex("""^(///|//!|/\*\*|/\*!)""").containsMatchIn(it.text)) !keep else next(it)
}

fun <T : PsiElement> process(next: ChildFilter, element: T?, action: (T) -> Unit): ChildFilter = {
    if (element != null && it == element) true.also { action(element) } else next(it)
}

fun processRange(next: ChildFilter, first: PsiElement?, last: PsiElement?, action: (PsiElement, PsiElement) -> Unit): ChildFilter {
    var inRange = false
    return { child ->
        when {
            first == null || last == null -> next(child)
            child == first -> true.also { inRange = true; action(first, last) }
            inRange -> true.also { inRange = child != last }
            else -> next(child)
        }
    }
}

fun interface PriorityProvider {
    fun priority(element: PsiElement): Double
}

fun createPriorityProvider(text: String): PriorityProvider = PriorityProvider { 1.0 - it.textLength.toDouble() / text.length.coerceAtLeast(1) }

class Dump(val context: PSString, val declarations: PSString) {
    fun toCompletionRequest(
        declarationsHeader: PSString,
        prompt: PSString,
        instructions: PSString,
        withDeclarations: Boolean
    ): InlineCodeCompletionProcessBase.CompletionRequestForCaching {
        val declared = if (withDeclarations && declarations.text.isNotBlank()) declarationsHeader + getPrivacyConst("\n") + declarations else getPrivacyConst("")
        return InlineCodeCompletionProcessBase.CompletionRequestForCaching(CompletionRequest(declared, context, prompt, instructions))
    }
}

fun collectAndDump(element: PsiElement, offset: Int, placeholder: PSString, tokenizer: Tokenizer, priorityProvider: PriorityProvider): Dump? {
    val collector = languageExtension<InlineCompletionLanguageContextCollector>("inlineCompletionContextCollector", element.language) ?: return null
    val processor = InlineCompletionLanguageContextCollector.Processor(element)
    collector.start(element, processor)
    val roots = mutableListOf<ExpandablePiece>()
    val folded = mutableListOf<ExpandablePiece>()
    fun holdsCaret(piece: ExpandablePiece) = piece.element.textRange.contains(offset)
    fun render(piece: ExpandablePiece) = Renderer(offset, placeholder.text, !holdsCaret(piece)).apply { add(piece) }.out.toString()
    fun fits() = tokenizer.countTokens(roots.joinToString("\n", transform = ::render)) <= tokenizer.maxTokens
    // Expands one level: what the collector writes for the element, or its text when it writes nothing.
    fun expand(piece: ExpandablePiece, root: Boolean): Boolean {
        val builder = InlineCompletionLanguageContextCollector.ExpansionBuilder()
        collector.expandLevel(piece.element, builder, processor)
        piece.expansion = builder.pieces.ifEmpty { listOf(ElementPiece(piece.element)) }
        if (root) roots += piece
        if (!holdsCaret(piece) && !fits()) {
            if (root) roots -= piece else piece.expansion = null
            return false
        }
        folded += piece.expansion!!.filterIsInstance<ExpandablePiece>()
        return true
    }
    while (true) {
        while (processor.queue.isNotEmpty()) {
            val next = processor.queue.removeFirst()
            if (collector.accept(next) && processor.isAccessible(next)) expand(ExpandablePiece(next, ""), true)
        }
        val next = folded.firstOrNull(::holdsCaret) ?: folded.maxByOrNull { priorityProvider.priority(it.element) } ?: break
        folded -= next
        expand(next, false)
    }
    val context = roots.firstOrNull(::holdsCaret) ?: return null
    val text = render(context)
    if (!text.contains(placeholder.text)) return null
    return Dump(PSString(text), PSString((roots - context).joinToString("\n", transform = ::render)))
}

private class Renderer(val offset: Int, val placeholder: String, var placed: Boolean) {
    val out = StringBuilder()

    fun add(piece: Piece) {
        when (piece) {
            is TextPiece -> out.append(piece.text)
            is ElementPiece -> {
                val range = piece.element.textRange
                place(range.startOffset)
                val text = piece.element.text
                if (!placed && range.contains(offset)) {
                    placed = true
                    out.append(text, 0, offset - range.startOffset).append(placeholder).append(text, offset - range.startOffset, text.length)
                } else out.append(text)
            }
            is ExpandablePiece -> {
                place(piece.element.textRange.startOffset)
                piece.expansion?.forEach(::add) ?: out.append(piece.placeholder)
            }
        }
    }

    private fun place(start: Int) {
        if (!placed && start >= offset) {
            placed = true
            out.append(placeholder)
        }
    }
}

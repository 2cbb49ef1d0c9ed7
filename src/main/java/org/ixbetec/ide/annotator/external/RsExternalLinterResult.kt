package org.ixbetec.ide.annotator.external

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.createSmartPsiFileRangePointer
import org.ixbetec.lang.utils.RsProblemGroup
import org.ixbetec.lang.utils.SecondarySpot

/** The compiler messages of one run of the external linter (their spans in absolute paths), and its duration in ms. */
class RsExternalLinterResult(val messages: List<Message>, val executionTime: Long) {
    data class Message(val message: String, val code: Code?, val level: String, val spans: List<Span>)
    data class Code(val code: String)

    /** Byte offsets in the file; line and column (of characters) count from 1. */
    data class Span(
        val file_name: String, val byte_start: Int, val byte_end: Int,
        val line_start: Int, val column_start: Int, val is_primary: Boolean, val label: String?
    )

    /**
     * A highlight for each message whose primary span lies in [file], with the other labelled spans of the
     * message in [file] (those clear of the primary one) as its secondary spots.
     */
    fun convertHighlightsForFile(file: PsiFile): List<HighlightInfo> {
        val path = file.virtualFile?.path ?: return emptyList()
        val bytes = file.text.toByteArray()
        fun range(span: Span) =
            TextRange(String(bytes, 0, span.byte_start.coerceIn(0, bytes.size)).length, String(bytes, 0, span.byte_end.coerceIn(0, bytes.size)).length)
        fun pointer(range: TextRange, description: String) = SecondarySpot.Pointer.TextRangeBased(
            SmartPointerManager.getInstance(file.project).createSmartPsiFileRangePointer(file, range), description
        )
        return messages.mapNotNull { message ->
            val primary = message.spans.firstOrNull { it.is_primary && it.file_name == path } ?: return@mapNotNull null
            val primaryRange = range(primary)
            val spots = message.spans
                .filter { it !== primary && it.label != null && it.file_name == path }
                .map { range(it) to it.label!! }
                .filter { (r, _) -> r.endOffset <= primaryRange.startOffset || r.startOffset >= primaryRange.endOffset }
            // The arrow joins the first spot and the error, in the order of the text
            val connection = spots.firstOrNull()?.let { spot ->
                val ends = listOf(spot, primaryRange to primary.label.orEmpty()).sortedBy { it.first.startOffset }
                pointer(ends[0].first, ends[0].second) to pointer(ends[1].first, ends[1].second)
            }
            val type = when (message.level) {
                "error" -> HighlightInfoType.ERROR
                "warning" -> HighlightInfoType.WARNING
                else -> HighlightInfoType.WEAK_WARNING
            }
            val code = message.code?.code
            HighlightInfo.newHighlightInfo(type)
                .range(primaryRange)
                .descriptionAndTooltip(if (code == null) message.message else "${message.message} [$code]")
                .problemGroup(RsProblemGroup(SecondarySpot(code, spots.map { pointer(it.first, it.second) }, connection), true))
                .create()
        }
    }
}

fun convertHighlightsForFile(result: RsExternalLinterResult, file: PsiFile): List<HighlightInfo> =
    result.convertHighlightsForFile(file)

fun hasErrors(result: RsExternalLinterResult): Boolean = result.messages.any { it.level == "error" }

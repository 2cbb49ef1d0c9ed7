// Stand-in for the host's HighlightInfo, HighlightInfoType, the daemon, and UpdateHighlightersUtil (keeps a document's highlights).
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lang.annotation.ProblemGroup
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange

class HighlightInfoType(val severity: HighlightSeverity) {
    companion object {
        @JvmField val ERROR = HighlightInfoType(HighlightSeverity.ERROR)
        @JvmField val WARNING = HighlightInfoType(HighlightSeverity.WARNING)
        @JvmField val WEAK_WARNING = HighlightInfoType(HighlightSeverity.WEAK_WARNING)
    }
}

class HighlightInfo(
    val type: HighlightInfoType, val startOffset: Int, val endOffset: Int, val description: String?, val problemGroup: ProblemGroup?,
) {
    val severity get() = type.severity

    class Builder(private val type: HighlightInfoType) {
        private var range: TextRange? = null
        private var description: String? = null
        private var problemGroup: ProblemGroup? = null

        fun range(range: TextRange) = apply { this.range = range }
        fun range(start: Int, end: Int) = range(TextRange(start, end))
        fun descriptionAndTooltip(description: String) = apply { this.description = description }
        fun problemGroup(problemGroup: ProblemGroup) = apply { this.problemGroup = problemGroup }
        /**
         * Always returns a highlight, while the host's create() can give null when a filter drops
         * it.
         */
        fun create(): HighlightInfo? = HighlightInfo(type, range!!.startOffset, range!!.endOffset, description, problemGroup)
    }

    companion object {
        @JvmStatic
        fun newHighlightInfo(type: HighlightInfoType) = Builder(type)
    }
}

object UpdateHighlightersUtil {
    internal val HIGHLIGHTS = Key.create<Map<Int, List<HighlightInfo>>>("HIGHLIGHTS_BY_GROUP")

    @JvmStatic
    fun setHighlightersToEditor(
        project: Project, document: Document, startOffset: Int, endOffset: Int,
        highlights: Collection<HighlightInfo>, colorsScheme: EditorColorsScheme?, group: Int,
    ) = synchronized(document) {
        // Highlights are kept per group in the document's user data, not in an editor markup model
        // as in the host.
        val groups = document.getUserData(HIGHLIGHTS).orEmpty()
        val kept = groups[group].orEmpty().filterNot { it.startOffset >= startOffset && it.endOffset <= endOffset }
        document.putUserData(HIGHLIGHTS, groups + (group to kept + highlights))
    }
}

abstract class DaemonCodeAnalyzerEx {
    companion object {
        @JvmStatic
        fun getInstanceEx(project: Project): DaemonCodeAnalyzerEx = project.service<DaemonCodeAnalyzerImpl>()
    }
}

class DaemonCodeAnalyzerImpl(private val project: Project) : DaemonCodeAnalyzerEx() {
    /**
     * includeFixRange is ignored here, unlike the host, which then also matches a highlight's fix
     * range.
     */
    fun findHighlightByOffset(document: Document, offset: Int, includeFixRange: Boolean): HighlightInfo? =
        getHighlights(document, null, project).filter { offset in it.startOffset..it.endOffset }.maxByOrNull { it.severity }

    companion object {
        @JvmStatic
        fun getHighlights(document: Document, minSeverity: HighlightSeverity?, project: Project): List<HighlightInfo> =
            document.getUserData(UpdateHighlightersUtil.HIGHLIGHTS).orEmpty().values.flatten()
                .filter { minSeverity == null || it.severity >= minSeverity }.sortedBy { it.startOffset }
    }
}

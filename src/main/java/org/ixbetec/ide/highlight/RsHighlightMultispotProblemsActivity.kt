/*
 * Tracks the caret and the mouse in a project's editors. When either rests on a problem whose
 * RsProblemGroup carries secondary spots, it draws range highlighters and end-of-line description
 * inlays for those spots, plus an optional connecting highlighter. Each event runs a non-blocking
 * read action that builds a MultispotHighlightingInfo off the UI thread.
 * redrawMultispotHighlighting then applies that info on the UI thread. The drawn result lives in
 * the editor's user data, so each editor holds at most one MultispotHighlighting, and the old one
 * is disposed before a new one is stored.
 */
package org.ixbetec.ide.highlight

import com.intellij.application.options.CodeStyle
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.template.impl.TemplateManagerUtilBase
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.concurrency.AppExecutorUtil
import org.ixbetec.ide.statistics.RsCounterUsagesCollector
import org.ixbetec.lang.core.psi.RsFile
import org.ixbetec.lang.core.psi.ext.endOffset
import org.ixbetec.lang.core.psi.ext.startOffset
import org.ixbetec.lang.utils.RsProblemGroup
import org.ixbetec.lang.utils.SecondarySpot
import org.ixbetec.openapiext.toPsiFile
import java.util.concurrent.Callable

private val LOG: Logger = logger<RsHighlightMultispotProblemsActivity>()

/**
 * A null info means the mouse is not over any highlight; returning here leaves the current
 * multispot highlighting in place, so moving the mouse off a problem does not clear it.
 */
fun processMouseHoverEvent(editor: Editor, info: HighlightInfo?) {
    if (info == null) return
    val project = editor.project ?: return
    processEvent(project, editor) {
        retrieveMultispotHighlightingInfoBasedOnHighlight(project, editor, info)
    }
}

/**
 * A non-null expectedProject filters out events from editors of other projects;
 * forceRemoveHighlighting submits a null info, which makes the redraw dispose the current
 * highlighting.
 */
fun processCaretEvent(expectedProject: Project?, editor: Editor, forceRemoveHighlighting: Boolean = false) {
    val project = editor.project ?: return
    if (expectedProject != null && expectedProject != project) return
    processEvent(project, editor) {
        if (forceRemoveHighlighting) {
            null
        } else {
            retrieveMultispotHighlightingInfoBasedOnCaret(project, editor)
        }
    }
}

private fun processEvent(
    project: Project,
    editor: Editor,
    retrieveMultispotHighlightingInfo: () -> MultispotHighlightingInfo?,
) {
    // Coalescing by this class and the editor lets a newer event for the same editor supersede a
    // pending one, and expireWhen drops the result once the editor is disposed; documents are
    // committed first so PSI offsets match the text, and the redraw runs on the UI thread in the
    // editor's modality.
    ReadAction
        .nonBlocking(Callable { retrieveMultispotHighlightingInfo() })
        .expireWhen { editor.isDisposed }
        .coalesceBy(RsHighlightMultispotProblemsActivity::class, editor)
        .withDocumentsCommitted(project)
        .finishOnUiThread(ModalityState.stateForComponent(editor.component)) {
            redrawMultispotHighlighting(editor, it)
        }
        .submit(AppExecutorUtil.getAppExecutorService())
}

private fun retrieveMultispotHighlightingInfoBasedOnCaret(
    project: Project,
    editor: Editor,
): MultispotHighlightingInfo? {
    // No info while a live template is active, with more than one caret, or with a non-empty
    // selection.
    if (TemplateManagerUtilBase.getTemplateState(editor) != null) return null
    val caret = editor.caretModel.allCarets.singleOrNull() ?: return null
    if (!caret.selectionRange.isEmpty) return null

    val daemon = DaemonCodeAnalyzerEx.getInstanceEx(project) as? DaemonCodeAnalyzerImpl ?: return null
    val highlight = daemon.findHighlightByOffset(editor.document, caret.offset, false)
    // A found highlight is skipped only when all three hold: the caret sits at its end, it is
    // zero-width, and the next character is a newline; e.g. an empty highlight at offset 10 with
    // '\n' at 10 and the caret at 10 yields null, while at document end getOrNull gives null, so
    // the highlight is used.
    if (highlight != null
        && (caret.offset != highlight.endOffset
            || highlight.startOffset != highlight.endOffset
            || editor.document.immutableCharSequence.getOrNull(highlight.endOffset) != '\n')
    ) {
        return retrieveMultispotHighlightingInfoBasedOnHighlight(project, editor, highlight)
    }
    return null
}

private fun retrieveMultispotHighlightingInfoBasedOnHighlight(
    project: Project,
    editor: Editor,
    highlight: HighlightInfo,
): MultispotHighlightingInfo? {
    // Returns null unless the document is an RsFile and the highlight's problem group is an
    // RsProblemGroup whose secondary spots list actual spots.
    val psiFile = editor.document.toPsiFile(project) as? RsFile ?: return null
    val problemGroup = highlight.problemGroup as? RsProblemGroup ?: return null
    val secondarySpots = problemGroup.secondarySpots ?: return null
    val spots = secondarySpots.spots ?: return null
    // Spots whose range or PSI element no longer resolves are dropped; an element from another
    // file is logged as an error and dropped, since its offsets would not belong to this editor's
    // document.
    val secondarySpotInfos = spots.mapNotNull { spot ->
        when (spot) {
            is SecondarySpot.Pointer.TextRangeBased -> {
                val range = spot.textRange.range ?: return@mapNotNull null
                SecondarySpotInfo(range.startOffset, range.endOffset, spot.description)
            }
            is SecondarySpot.Pointer.PsiBased -> {
                val spotElement = spot.element.element ?: return@mapNotNull null
                if (psiFile != spotElement.containingFile) {
                    LOG.error("Secondary spot's element is not the same file as the editor's document.")
                    return@mapNotNull null
                }
                SecondarySpotInfo(spotElement.startOffset, spotElement.endOffset, spot.description)
            }
        }
    }

    // The connection is read only in EAP builds or when the registry flag is on; otherwise
    // connectionInfo stays null.
    val problemGroupWithConnection = problemGroup
        .takeIf { ApplicationManager.getApplication().isEAP || Registry.`is`("org.ixbetec.force.multispot.highlight.connections") }
    val connection = problemGroupWithConnection?.secondarySpots?.connection
    // Each end contributes only its start offset, and if either end no longer resolves there is no
    // connection; the highlight's own start offset is kept as the error offset.
    val connectionInfo = connection?.let { (from, to) ->
        val fromStartOffset = when (from) {
            is SecondarySpot.Pointer.TextRangeBased -> from.textRange.range?.startOffset
            is SecondarySpot.Pointer.PsiBased -> from.element.element?.startOffset
        } ?: return@let null
        val toStartOffset = when (to) {
            is SecondarySpot.Pointer.TextRangeBased -> to.textRange.range?.startOffset
            is SecondarySpot.Pointer.PsiBased -> to.element.element?.startOffset
        } ?: return@let null
        // Even if error highlighting pointed out by arrow was not deleted,
        // in theory its startOffset could have changed since ProblemGroup was created
        // But it is assumed that incorrect position of arrow on update is insignificant
        ConnectionInfo(fromStartOffset, toStartOffset, highlight.startOffset)
    }

    return MultispotHighlightingInfo(
        highlight,
        secondarySpots.errorCode,
        problemGroup.isFromExternalLinter,
        secondarySpotInfos,
        connectionInfo,
    )
}

/**
 * Sets the building flag for the whole run and clears it in finally, even on early return or an
 * exception; an info equal to the one behind the current highlighting returns early, so repeated
 * events for the same problem keep the existing highlighters.
 */
private fun redrawMultispotHighlighting(editor: Editor, multispotInfo: MultispotHighlightingInfo?) {
    editor.setMultispotHighlightingBuilding(true)
    try {
        val oldMultispotHighlighting = editor.multispotHighlighting
        if (multispotInfo == oldMultispotHighlighting?.info) return // nothing has changed

        // The old highlighters are disposed and the key cleared before the null check, which is
        // how a null info removes the highlighting.
        oldMultispotHighlighting?.dispose()
        editor.setMultispotHighlighting(null)
        if (multispotInfo == null) return // no info collected

        val secondarySpotHighlightings = buildList {
            for (secondarySpotInfo in multispotInfo.secondarySpotInfos) {
                val attrs = editor.colorsScheme.getAttributes(SecondarySpot.ATTRIBUTES)
                val layer = 6001
                val rangeHighlighter = editor.markupModel.addRangeHighlighter(
                    secondarySpotInfo.startOffset,
                    secondarySpotInfo.endOffset,
                    layer,
                    attrs,
                    HighlighterTargetArea.EXACT_RANGE
                )

                // The description is drawn after the end of the line holding the spot's start,
                // with the inlay marked as relating to the preceding text.
                val inlay = editor.inlayModel.addAfterLineEndElement(
                    secondarySpotInfo.startOffset,
                    true,
                    InlineSecondarySpotDescriptionRenderer(secondarySpotInfo.description),
                )

                add(SecondarySpotHighlighting(rangeHighlighter, inlay))
            }
        }

        val connection = multispotInfo.connectionInfo?.let { connectionInfo ->
            val layer = 6001
            // Spans from the start offset of the connection's from end to that of its to end, with
            // no text attributes; its look comes from ConnectionCustomRenderer, and the stored
            // values are read back through getOriginalErrorOffset and getOriginalIndent.
            editor.markupModel.addRangeHighlighter(
                connectionInfo.from,
                connectionInfo.to,
                layer,
                null,
                HighlighterTargetArea.EXACT_RANGE
            ).apply {
                setOriginalErrorOffset(connectionInfo.error)
                val project = editor.project
                // Uses the project's code style when the editor has a project, else the default
                // settings; only INDENT_SIZE is kept.
                val indentOptions = if (project != null)
                    CodeStyle.getSettings(project).getIndentOptionsByDocument(project, editor.document)
                else
                    CodeStyle.getDefaultSettings().getIndentOptionsByDocument(null, editor.document)
                setOriginalIndent(indentOptions.INDENT_SIZE)
                setCustomRenderer(ConnectionCustomRenderer)
            }
        }

        val multispotHighlighting = MultispotHighlighting(multispotInfo, secondarySpotHighlightings, connection)
        editor.setMultispotHighlighting(multispotHighlighting)

        // Usage is logged only after a new highlighting is stored, not when the info is unchanged
        // or null.
        RsCounterUsagesCollector.logMultispotHighlightingShown(
            multispotInfo.errorCode,
            multispotInfo.isFromExternalLinter,
            connection != null,
        )
    } finally {
        editor.setMultispotHighlightingBuilding(false)
    }
}

private val MULTISPOT_HIGHLIGHTING_KEY: Key<MultispotHighlighting> = Key.create("org.ixbetec.ide.highlight.MULTISPOT_HIGHLIGHTING_KEY")

val Editor.multispotHighlighting: MultispotHighlighting?
    get() = getUserData(MULTISPOT_HIGHLIGHTING_KEY)

private fun Editor.setMultispotHighlighting(multispotHighlighting: MultispotHighlighting?) =
    putUserData(MULTISPOT_HIGHLIGHTING_KEY, multispotHighlighting)

private val IS_MULTISPOT_HIGHLIGHTING_BUILDING: Key<Unit> = Key.create("org.ixbetec.ide.highlight.IS_MULTISPOT_HIGHLIGHTING_BUILDING")

/**
 * True only during redrawMultispotHighlighting, since the flag is stored as Unit and removed by
 * storing null.
 */
val Editor.isMultispotHighlightingBuilding: Boolean
    get() = getUserData(IS_MULTISPOT_HIGHLIGHTING_BUILDING) != null

private fun Editor.setMultispotHighlightingBuilding(value: Boolean) =
    putUserData(IS_MULTISPOT_HIGHLIGHTING_BUILDING, if (value) Unit else null)

private val ORIGINAL_ERROR_OFFSET_KEY: Key<Int> = Key.create("org.ixbetec.ide.highlight.ORIGINAL_ERROR_OFFSET_KEY")

/**
 * Set only on the connection highlighter built in redrawMultispotHighlighting; null on any other
 * highlighter.
 */
fun RangeHighlighter.getOriginalErrorOffset(): Int? =
    getUserData(ORIGINAL_ERROR_OFFSET_KEY)

private fun RangeHighlighter.setOriginalErrorOffset(value: Int?) =
    putUserData(ORIGINAL_ERROR_OFFSET_KEY, value)

private val ORIGINAL_INDENT: Key<Int> = Key.create("org.ixbetec.ide.highlight.ORIGINAL_INDENT")

/**
 * Indent size stored alongside the error offset on the connection highlighter; null elsewhere.
 */
fun RangeHighlighter.getOriginalIndent(): Int? =
    getUserData(ORIGINAL_INDENT)

private fun RangeHighlighter.setOriginalIndent(value: Int?) =
    putUserData(ORIGINAL_INDENT, value)

/** Shows the secondary spots of the problem at the caret, or under the mouse, in the editors of the project. */
class RsHighlightMultispotProblemsActivity : ProjectActivity {
    // Both listeners are registered on the application-wide multicaster with the project as parent
    // disposable, so they go away with the project; each handles only editors of this project.
    override suspend fun execute(project: Project) {
        val multicaster = EditorFactory.getInstance().eventMulticaster
        multicaster.addCaretListener(object : CaretListener {
            override fun caretPositionChanged(event: CaretEvent) = processCaretEvent(project, event.editor)
        }, project)
        multicaster.addEditorMouseMotionListener(object : EditorMouseMotionListener {
            override fun mouseMoved(e: EditorMouseEvent) {
                if (e.editor.project != project) return
                val daemon = DaemonCodeAnalyzerEx.getInstanceEx(project) as? DaemonCodeAnalyzerImpl ?: return
                // The highlight under the mouse is looked up on the event thread and may be null,
                // in which case nothing changes.
                processMouseHoverEvent(e.editor, daemon.findHighlightByOffset(e.editor.document, e.offset, false))
            }
        }, project)
    }
}

/*
 * Draws extra highlighting around an error in an editor: when the caret or mouse rests on an error
 * whose problem group lists secondary spots, it adds range highlighters, end-of-line description
 * inlays and an optional connection highlighter between two offsets. Caret, hover and focus events
 * all lead into processEvent. It computes a MultispotHighlightingInfo in a non-blocking read
 * action, pairs it with a fix that jumps back to the primary error, and redraws on the UI thread.
 * The drawing shown now is kept in the editor's user data, so each redraw compares against it and
 * then keeps, removes or replaces it. Building is bracketed by a user-data flag, and anything
 * created by a build that throws is disposed.
 */
package org.ixbetec.ide.highlight.multispot

import com.intellij.application.options.CodeStyle
import com.intellij.codeInsight.daemon.DaemonBundle
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.codeInsight.template.impl.TemplateManagerUtilBase
import com.intellij.lang.annotation.ProblemGroup
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.SmartPointerManager
import com.intellij.util.IJSwingUtilities
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.lazyPub
import com.intellij.util.ui.Html
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.KeyboardFocusManager
import javax.accessibility.Accessible
import kotlin.reflect.KProperty
import org.ixbetec.ide.fixes.RsNavigateToErrorFix
import org.ixbetec.ide.highlight.multispot.lifetime.RsMultispotConnectionRenderer
import org.ixbetec.ide.highlight.multispot.lifetime.RsMultispotHighlightingConnectionTooltipService
import org.ixbetec.ide.statistics.RsCounterUsagesCollector
import org.ixbetec.lang.core.psi.RsFile
import org.ixbetec.lang.core.psi.ext.endOffset
import org.ixbetec.lang.core.psi.ext.startOffset
import org.ixbetec.lang.utils.RsProblemGroup
import org.ixbetec.lang.utils.SecondarySpot
import org.ixbetec.openapiext.toPsiFile

object RsMultispotUtil {
    private val LOG = logger<RsMultispotUtil>()

    /**
     * Set as the problem group of the HighlightInfo made for each drawn secondary spot, so that a
     * hover or caret on a secondary spot gets the whole multispot info back without recomputing
     * it.
     */
    private class RsSecondarySpotGroup(
        val multispotHighlightInfo: MultispotHighlightingInfo
    ) : ProblemGroup {

        override fun getProblemName(): Nothing? = null
    }

    /**
     * Stores a boolean as the presence of Unit under a namespaced key: true puts Unit and false
     * removes the entry, so a read is true only while something is stored.
     */
    class RsBooleanUserDataProperty<R: UserDataHolder>(key: String) {
        private val key = Key.create<Unit>("org.ixbetec.ide.highlight.multispot.$key")

        operator fun getValue(thisRef: R, desc: KProperty<*>): Boolean = thisRef.getUserData(key) != null
        operator fun setValue(thisRef: R, desc: KProperty<*>, value: Boolean) {
            thisRef.putUserData(key, if (value) Unit else null)
        }
    }

    /**
     * Setting null removes the entry, and reading a missing entry yields null.
     */
    class RsUserDataProperty<R: UserDataHolder, T>(key: String) {
        private val key = Key.create<T>("org.ixbetec.ide.highlight.multispot.$key")

        operator fun getValue(thisRef: R, desc: KProperty<*>): T? = thisRef.getUserData(key)
        operator fun setValue(thisRef: R, desc: KProperty<*>, value: T?) {
            thisRef.putUserData(key, value)
        }
    }

    /**
     * The drawing shown now in this editor; redraw compares new info against its `info`, and
     * removeMultispotHighlighting disposes it and clears this.
     */
    var Editor.multispotHighlighting: MultispotHighlighting?
        by RsUserDataProperty("MULTISPOT_HIGHLIGHTING_KEY")
    /**
     * True only while the action passed to buildMultispotHighlighting is running.
     */
    var Editor.isMultispotHighlightingBuilding: Boolean
        by RsBooleanUserDataProperty("IS_BUILDING")
    /**
     * Set only on the connection highlighter, from ConnectionInfo.error, which is the primary
     * highlight's start offset.
     */
    var RangeHighlighter.originalErrorOffset: Int?
        by RsUserDataProperty("ORIGINAL_ERROR_OFFSET_KEY")
    var RangeHighlighter.originalIndent: Int?
        by RsUserDataProperty("ORIGINAL_INDENT")

    /**
     * Running totals of connections shown and question-mark hovers; each is compared with its
     * limit in isQuestionMarkNeeded.
     */
    private val connectionShown = AppPropertiesCounter("org.ixbetec.ide.highlight.multispot.QM_SHOWN")
    private val questionMarkHovered = AppPropertiesCounter("org.ixbetec.ide.highlight.multispot.QM_HOVERED")

    private const val QUESTION_MARK_SHOW_LIMIT: Int = 150
    private const val QUESTION_MARK_HOVER_LIMIT: Int = 3

    /**
     * True while fewer than 150 connections have been shown and fewer than 3 hovers counted; this
     * file only raises the counters, so once the third hover is counted the result is false from
     * then on.
     */
    @RequiresEdt
    fun isQuestionMarkNeeded() =
        connectionShown.counter < QUESTION_MARK_SHOW_LIMIT &&
                questionMarkHovered.counter < QUESTION_MARK_HOVER_LIMIT

    @RequiresEdt
    fun fireConnectionShown() {
        // Called each time redraw creates a connection highlighter.
        connectionShown.inc()
    }

    @RequiresEdt
    fun fireQuestionMarkHovered(project: Project) {
        questionMarkHovered.inc()
        // Besides raising the hover counter, records a usage statistics event for the project.
        RsCounterUsagesCollector.logMultispotHighlightingConnectionHintShown(project)
    }

    /**
     * Prefers the info of the hovered highlight and falls back to the caret position; a null
     * `info` returns early, so hovering away from any highlight leaves the current drawing as it
     * is.
     */
    fun processMouseHoverEvent(editor: Editor, info: HighlightInfo?) {
        if (info == null) return
        val project = editor.project ?: return
        processEvent(project, editor) {
            retrieveMultispotHighlightingInfoBasedOnHighlight(project, editor, info)?.let {
                MultispotHighlightingInfoData.toData(it, editor, project)
            } ?: retrieveMultispotHighlightingInfoBasedOnCaret(project, editor)?.let {
                MultispotHighlightingInfoData.toData(it, editor, project)
            }
        }
    }

    /**
     * A null `expectedProject` accepts any project; with `forceRemoveHighlighting` the computation
     * yields null, and redraw then removes the current drawing.
     */
    fun processCaretEvent(expectedProject: Project?, editor: Editor, forceRemoveHighlighting: Boolean = false) {
        val project = editor.project ?: return
        if (expectedProject != null && expectedProject != project) return
        processEvent(project, editor) {
            if (forceRemoveHighlighting) null
            else retrieveMultispotHighlightingInfoBasedOnCaret(project, editor)?.let {
                MultispotHighlightingInfoData.toData(it, editor, project)
            }
        }
    }

    /**
     * The check runs later on the UI thread, so it sees the focus state at that moment; the
     * drawing is removed only if neither the editor nor an accessible child of it holds focus.
     */
    fun processFocusLostEvent(project: Project, editor: Editor, currentFocus: Component) {
        if (project == editor.project) {
            invokeLater {
                if (!editor.hasAllowedFocus(currentFocus)) {
                    removeMultispotHighlighting(editor)
                }
            }
        }
    }

    private fun processEvent(
        project: Project,
        editor: Editor,
        retrieveMultispotHighlightingInfo: () -> MultispotHighlightingInfoData?
    ) {
        // expireWhen drops the work if the editor is disposed; coalesceBy merges pending
        // computations keyed on the activity class and editor, so only the latest submission
        // finishes; withDocumentsCommitted makes PSI match the document before the lambda reads
        // it; the result is applied in the editor component's modality.
        ReadAction
            .nonBlocking<MultispotHighlightingInfoData?> {
                // Returning null here still reaches redraw, which treats null as "remove the
                // current drawing".
                if (!Registry.`is`("org.ixbetec.multispot.highlighting.enabled")) {
                    return@nonBlocking null
                }
                retrieveMultispotHighlightingInfo()
            }
            .expireWhen { editor.isDisposed }
            .coalesceBy(RsHighlightMultispotProblemsActivity::class, editor)
            .withDocumentsCommitted(project)
            .finishOnUiThread(ModalityState.stateForComponent(editor.component)) {
                redrawMultispotHighlighting(project, editor, it)
            }
            .submit(AppExecutorUtil.getAppExecutorService())
    }

    private fun retrieveMultispotHighlightingInfoBasedOnCaret(
        project: Project,
        editor: Editor
    ): MultispotHighlightingInfo? {
        // No info while a live template is active, with more than one caret, or with a non-empty
        // selection.
        if (TemplateManagerUtilBase.getTemplateState(editor) != null) return null
        val caret = editor.caretModel.allCarets.singleOrNull() ?: return null
        if (!caret.selectionRange.isEmpty) return null
        val daemon = DaemonCodeAnalyzerEx.getInstanceEx(project) as? DaemonCodeAnalyzerImpl ?: return null
        // Example for the check below: an empty highlight at offset 10 with the caret at 10 and
        // '\n' at offset 10 is skipped; the same highlight before ';' is used.
        daemon.findHighlightByOffset(editor.document, caret.offset, false)?.let {
            // An empty highlight that ends at the caret right before a line break is ignored
            if (caret.offset != it.endOffset ||
                it.startOffset != it.endOffset ||
                editor.document.immutableCharSequence.getOrNull(it.endOffset) != '\n'
            ) {
                return retrieveMultispotHighlightingInfoBasedOnHighlight(project, editor, it)
            }
        }
        return null
    }

    /**
     * The primary error's own problem group is tried first; if the highlight is a secondary spot
     * drawn by redraw, its RsSecondarySpotGroup returns the stored info.
     */
    private fun retrieveMultispotHighlightingInfoBasedOnHighlight(
        project: Project,
        editor: Editor,
        highlight: HighlightInfo
    ): MultispotHighlightingInfo? =
        retrieveMultispotHighlightingInfoBasedOnHighlightImpl(project, editor, highlight)
            ?: (highlight.problemGroup as? RsSecondarySpotGroup)?.multispotHighlightInfo

    private fun retrieveMultispotHighlightingInfoBasedOnHighlightImpl(
        project: Project,
        editor: Editor,
        highlight: HighlightInfo
    ): MultispotHighlightingInfo? {
        val document = editor.document
        // Documents that are not an RsFile never get multispot highlighting.
        val file = document.toPsiFile(project) as? RsFile ?: return null

        val group = highlight.problemGroup as? RsProblemGroup ?: return null
        val multispot = group.secondarySpots ?: return null

        // mapNotNull drops spots whose target no longer resolves, while a null spot list rejects
        // the whole info.
        val secondarySpotInfos = multispot.spots?.mapNotNull {
            when (it) {
                is SecondarySpot.Pointer.PsiBased -> {
                    val element = it.element.element
                    when {
                        element == null -> {
                            null
                        }

                        file != element.containingFile -> {
                            // A PSI element from another file has offsets that do not belong to
                            // this document, so it is logged and dropped.
                            LOG.error("Secondary spot's element is not the same file as the editor's document.")
                            null
                        }

                        else -> {
                            SecondarySpotInfo(element.startOffset, element.endOffset, it.description)
                        }
                    }
                }

                is SecondarySpot.Pointer.TextRangeBased -> {
                    // return@mapNotNull drops only this spot, not the whole list.
                    val range = it.textRange.range ?: return@mapNotNull null
                    SecondarySpotInfo(range.startOffset, range.endOffset, it.description)
                }
            }
        } ?: return null
        // A single secondary spot that strictly overlaps the primary range rejects the whole info.
        if (!areValid(secondarySpotInfos, highlight)) return null

        // A connection is built only when this registry flag is on; if either endpoint no longer
        // resolves there is no connection, but the secondary spots are still shown.
        val connectionInfo = if (Registry.`is`("org.ixbetec.force.multispot.highlight.connections")) {
            multispot.connection?.let { connection ->
                val firstOffset = pointerStartOffset(connection.first) ?: return@let null
                val secondOffset = pointerStartOffset(connection.second) ?: return@let null
                ConnectionInfo(firstOffset, secondOffset, highlight.actualStartOffset)
            }
        } else null

        return MultispotHighlightingInfo(
            highlight,
            multispot.errorCode,
            group.isFromExternalLinter,
            secondarySpotInfos,
            connectionInfo
        )
    }

    /**
     * Null when the element or range the pointer tracks is gone.
     */
    private fun pointerStartOffset(pointer: SecondarySpot.Pointer) = when (pointer) {
        is SecondarySpot.Pointer.PsiBased -> pointer.element.element?.startOffset
        is SecondarySpot.Pointer.TextRangeBased -> pointer.textRange.range?.startOffset
    }

    /**
     * intersectsStrict ignores ranges that only touch: with primary 10..20, a spot at 20..25 is
     * valid, while 15..25 overlaps and makes the result false.
     */
    private fun areValid(infos: List<SecondarySpotInfo>, originalHighlight: HighlightInfo): Boolean {
        val originalRange = TextRange(originalHighlight.actualStartOffset, originalHighlight.actualEndOffset)
        for (info in infos) {
            if (TextRange(info.startOffset, info.endOffset).intersectsStrict(originalRange)) return false
        }
        return true
    }

    // It's expected to be run on UI Thread
    private fun redrawMultispotHighlighting(
        project: Project,
        editor: Editor,
        multispotInfoData: MultispotHighlightingInfoData?
    ) = buildMultispotHighlighting(editor) { disposables ->
        // `hasAllowedFocus` is computed at most once per redraw
        val editorHasAllowedFocus by lazyPub { editor.hasAllowedFocus() }
        // Null info data means there is nothing to show.
        val multispotInfo = multispotInfoData?.info
        val currentMultispotHighlighting = editor.multispotHighlighting
        if (currentMultispotHighlighting != null && !editorHasAllowedFocus) {
            // Removed even if `multispotInfo` is equal to `currentMultispotHighlighting.info`,
            // because `currentMultispotHighlighting` may be marked as `hidden`
            removeMultispotHighlighting(editor)
        } else if (multispotInfo != null || currentMultispotHighlighting != null) {
            // Reached when there is no new info but a drawing exists, so the drawing is removed.
            if (multispotInfo == null) {
                removeMultispotHighlighting(editor)
            } else if (multispotInfo != currentMultispotHighlighting?.info) {
                // Without allowed focus the old drawing is only removed; nothing new is drawn.
                if (!editorHasAllowedFocus) {
                    removeMultispotHighlighting(editor)
                } else {
                    // The old drawing is disposed before new highlighters are added, so two
                    // drawings never coexist.
                    removeMultispotHighlighting(editor)
                    val secondarySpotHighlightings = mutableListOf<SecondarySpotHighlighting>()

                    val navigateFix = multispotInfoData?.navigateToErrorFix
                    for (secondarySpotInfo in multispotInfo.secondarySpotInfos) {
                        // Secondary spots go into the document's markup model, while the
                        // connection below goes into this editor's own markup model.
                        val markupModel = DocumentMarkupModel.forDocument(editor.document, project, false)
                        val rangeHighlighter = markupModel.addRangeHighlighter(
                            secondarySpotInfo.startOffset,
                            secondarySpotInfo.endOffset,
                            6001,
                            editor.colorsScheme.getAttributes(SecondarySpot.ATTRIBUTES),
                            HighlighterTargetArea.EXACT_RANGE,
                        )
                        // Registered right after creation, so if a later step throws,
                        // buildMultispotHighlighting disposes this highlighter.
                        disposables.add { rangeHighlighter.dispose() }

                        // The HighlightInfo supplies the error-stripe tooltip, links back to the
                        // multispot info through its problem group, and carries the fix that jumps
                        // to the primary error when one exists.
                        val highlightInfo = HighlightInfo.newHighlightInfo(HighlightInfoType.ERROR)
                            .range(secondarySpotInfo.startOffset, secondarySpotInfo.endOffset)
                            .escapedToolTip(secondarySpotInfo.description)
                            .problemGroup(RsSecondarySpotGroup(multispotInfo))
                            .let { if (navigateFix != null) it.registerFix(navigateFix, null, null, null, null) else it }
                            .create()
                        // create() may return null, so the highlighter link is set only when an
                        // info exists and the highlighter supports it.
                        if (highlightInfo != null && rangeHighlighter is RangeHighlighterEx) {
                            highlightInfo.setHighlighter(rangeHighlighter)
                        }
                        rangeHighlighter.errorStripeTooltip = highlightInfo
                        // The inlay may be null, which is why SecondarySpotHighlighting holds a
                        // nullable inlay and the disposable guards it.
                        val inlay = editor.inlayModel.addAfterLineEndElement(
                            secondarySpotInfo.startOffset,
                            true,
                            RsInlineDescriptionRenderer(secondarySpotInfo.description)
                        )
                        disposables.add { inlay?.dispose() }
                        secondarySpotHighlightings.add(SecondarySpotHighlighting(rangeHighlighter, inlay))
                    }

                    // The connection spans minOffset to maxOffset whatever the order of the
                    // endpoints; for example, first 40 and second 12 give the range 12..40.
                    val connection = multispotInfo.connectionInfo?.let { connectionInfo ->
                        val connectionHighlighter = editor.markupModel.addRangeHighlighter(
                            connectionInfo.minOffset,
                            connectionInfo.maxOffset,
                            6001,
                            null,
                            HighlighterTargetArea.EXACT_RANGE
                        )
                        disposables.add { connectionHighlighter.dispose() }
                        connectionHighlighter.originalErrorOffset = connectionInfo.error

                        val editorProject = editor.project
                        // Project code style when the editor has a project, otherwise the default
                        // settings.
                        val settings = if (editorProject != null) {
                            CodeStyle.getSettings(editorProject)
                        } else {
                            CodeStyle.getDefaultSettings()
                        }
                        val options = settings.getIndentOptionsByDocument(editorProject, editor.document)
                        // The indent size is stored on the highlighter together with the error
                        // offset, and both are set before the custom renderer is attached.
                        connectionHighlighter.originalIndent = options.INDENT_SIZE
                        connectionHighlighter.customRenderer = RsMultispotConnectionRenderer
                        fireConnectionShown()
                        connectionHighlighter
                    }

                    // Stored only after every highlighter is built; if a step throws, this stays
                    // null, because removeMultispotHighlighting cleared it earlier.
                    editor.multispotHighlighting = MultispotHighlighting(
                        multispotInfo, secondarySpotHighlightings, connection
                    )

                    // Logs the error code, whether it came from an external linter, and whether a
                    // connection was drawn.
                    RsCounterUsagesCollector.logMultispotHighlightingShown(
                        multispotInfo.errorCode, multispotInfo.isFromExternalLinter, connection != null
                    )
                }
            }
        }
    }

    // Whether the editor itself or an accessible child of it owns the focus
    private fun Editor.hasAllowedFocus(currentFocus: Component? = null): Boolean =
        IJSwingUtilities.hasFocus(component) || hasAccessibleFocus(currentFocus)

    /**
     * Walks the accessible parent chain up from the given component, or from the focus owner when
     * none is given. It is true if any link is the editor's content component. It is false when
     * there is no focus owner or when the start is not Accessible, since the sequence then begins
     * with null and is empty.
     */
    private fun Editor.hasAccessibleFocus(currentFocus: Component?): Boolean = generateSequence(
        (currentFocus ?: KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: return false) as? Accessible
    ) {
        it.accessibleContext?.accessibleParent
    }.any {
        it == contentComponent
    }

    /**
     * Safe to call with no drawing: dispose is skipped and the field stays null.
     */
    private fun removeMultispotHighlighting(editor: Editor) {
        val highlighting = editor.multispotHighlighting
        highlighting?.dispose(editor)
        editor.multispotHighlighting = null
    }

    /**
     * Owns everything drawn for one info; `info` is what redraw compares new info against.
     */
    class MultispotHighlighting(
        val info: MultispotHighlightingInfo,
        val secondarySpotHighlightings: List<SecondarySpotHighlighting>,
        val connection: RangeHighlighter?
    ) {
        /**
         * Once true, dispose does nothing, so resources already released by hide are not released
         * a second time.
         */
        var hidden: Boolean = false

        fun dispose(editor: Editor) {
            if (!hidden) {
                for (highlighting in secondarySpotHighlightings) {
                    highlighting.dispose()
                }
                // The tooltip service is notified before the connection highlighter is disposed.
                if (connection != null) {
                    editor.project?.let {
                        RsMultispotHighlightingConnectionTooltipService.getInstance(it).fireConnectionDisposed(
                            editor
                        )
                    }
                    connection.dispose()
                }
            }
        }

        /**
         * Releases the drawn resources but keeps this object in the editor, so a later redraw
         * removes it even when the info is equal.
         */
        fun hide(editor: Editor) {
            dispose(editor)
            hidden = true
        }
    }

    /**
     * Equality of this data class decides whether redraw keeps or rebuilds the drawing, so every
     * field counts, including the original HighlightInfo.
     */
    data class MultispotHighlightingInfo(
        val originalHighlightInfo: HighlightInfo,
        val errorCode: String?,
        val isFromExternalLinter: Boolean,
        val secondarySpotInfos: List<SecondarySpotInfo>,
        val connectionInfo: ConnectionInfo?
    )

    /**
     * `error` is the primary highlight's start offset; minOffset and maxOffset give the connection
     * range whatever the order of the two endpoints.
     */
    data class ConnectionInfo(val firstOffset: Int, val secondOffset: Int, val error: Int) {
        val minOffset: Int get() = minOf(firstOffset, secondOffset)
        val maxOffset: Int get() = maxOf(firstOffset, secondOffset)
    }

    data class SecondarySpotInfo(
        val startOffset: Int,
        val endOffset: Int,
        val description: String
    )

    /**
     * Pairs the info with a navigate fix built in the background read action, so the UI-thread
     * redraw only registers it.
     */
    private class MultispotHighlightingInfoData private constructor(
        val info: MultispotHighlightingInfo,
        val navigateToErrorFix: RsNavigateToErrorFix?
    ) {
        companion object {
            @RequiresBackgroundThread
            fun toData(
                info: MultispotHighlightingInfo,
                editor: Editor,
                project: Project
            ): MultispotHighlightingInfoData {
                val document = editor.document
                // When the document's PSI file is not an RsFile the fix is null and the secondary
                // spots get no fix.
                val file = document.toPsiFile(project)

                val navigateToErrorFix = (file as? RsFile)?.let {
                    createNavigateFix(info, it)
                }

                return MultispotHighlightingInfoData(info, navigateToErrorFix)
            }

            /**
             * The smart range pointer covers the primary highlight's range and is meant to keep
             * tracking it as the document is edited.
             */
            private fun createNavigateFix(info: MultispotHighlightingInfo, containingFile: RsFile): RsNavigateToErrorFix {
                val tooltip = getFixedTooltip(info.originalHighlightInfo)
                val rangePointer = SmartPointerManager.getInstance(containingFile.project)
                    .createSmartPsiFileRangePointer(
                        containingFile,
                        TextRange(info.originalHighlightInfo.actualStartOffset, info.originalHighlightInfo.actualEndOffset)
                    )
                return RsNavigateToErrorFix(containingFile, rangePointer, tooltip)
            }

            /**
             * Trims the primary tooltip to its HTML body and removes the extended-description
             * message with the parentheses after it. For the body "Err M (S) tail", where M is the
             * message, the parentheses go first, giving "Err M  tail", and then M is replaced,
             * giving "Err   tail".
             */
            private fun getFixedTooltip(highlightInfo: HighlightInfo): String {
                val html = Html(highlightInfo.toolTip).setKeepFont(true)
                var tooltip = UIUtil.getHtmlBody(html)
                val moreMessage = DaemonBundle.message("inspection.extended.description")
                val moreIndex = tooltip.indexOf(moreMessage)
                // With no extended-description message, the body is returned as it is.
                if (moreIndex < 0) {
                    return tooltip
                }
                // strip the parenthesized keymap shortcut that follows the message
                val openParenIndex = tooltip.indexOf("(", moreIndex)
                // `> 0` rather than `>= 0` holds because the search starts at `moreIndex`, after the
                // start of the body.
                if (openParenIndex > 0) {
                    val closeParenIndex = tooltip.indexOf(")", openParenIndex)
                    // The cut is made only when a closing parenthesis follows the opening one;
                    // otherwise only the message text is removed below.
                    if (closeParenIndex > 0) {
                        with(tooltip) {
                            tooltip = substring(0, openParenIndex) + substring(closeParenIndex + 1, length)
                        }
                    }
                }
                // remove the extended description message itself
                tooltip = tooltip.replace(moreMessage, "")
                return tooltip
            }
        }
    }

    /**
     * Disposing releases both the range highlighter and the inlay, if there is one.
     */
    data class SecondarySpotHighlighting(
        private val rangeHighlighter: RangeHighlighter,
        private val inlay: Inlay<RsInlineDescriptionRenderer>?
    ) : Disposable {
        override fun dispose() {
            rangeHighlighter.dispose()
            inlay?.dispose()
        }
    }

    /**
     * Inline, so the redraw lambda runs in place inside the try.
     */
    private inline fun buildMultispotHighlighting(editor: Editor, action: (MutableList<Disposable>) -> Unit) {
        editor.isMultispotHighlightingBuilding = true
        val disposables = mutableListOf<Disposable>()
        try {
            action(disposables)
        } catch (t: Throwable) {
            // Resources created before the failure are released and the exception is rethrown; the
            // finally block below always clears the building flag.
            disposables.forEach { it.dispose() }
            throw t
        } finally {
            editor.isMultispotHighlightingBuilding = false
        }
    }
}

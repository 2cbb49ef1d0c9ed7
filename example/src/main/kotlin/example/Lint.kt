// External linter and multispot highlighting.
package example

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.notification.Notification
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import org.ixbetec.ide.annotator.external.*
import org.ixbetec.ide.highlight.*
import org.ixbetec.lang.utils.*

fun linter(dir: String) = openCargoProject(dir).service<RsExternalLinterService>()

/**
 * Loads the Cargo project a[0], opens a[1] in it and runs the external linter. It prints each
 * highlight and its secondary spots, and returns the editor for multispot.
 */
fun lint(a: List<String>): Editor {
    val s = linter(a[0])
    val e = openEditor(a[1], project = s.project)
    val d = e.document
    // The semaphore starts at zero, so acquire() blocks until the listener releases it. The
    // subscription comes before the request, so the completion is not missed.
    val r = java.util.concurrent.Semaphore(0)
    s.project.messageBus.connect().subscribe(RsExternalLinterListener.TOPIC, RsExternalLinterListener { println("run completed"); r.release() })
    s.requestHighlighting(e)
    r.acquire()
    // Turns an offset into a 1-based line:column; offset 10 on line index 1, which starts at 6,
    // gives "2:5".
    fun pos(o: Int) = d.getLineNumber(o).let { "${it + 1}:${o - d.getLineStartOffset(it) + 1}" }
    for (h in DaemonCodeAnalyzerImpl.getHighlights(d, null, s.project)) {
        println("${h.severity} ${pos(h.startOffset)}-${pos(h.endOffset)} ${h.description}")
        (h.problemGroup as RsProblemGroup).secondarySpots!!.spots!!.forEach {
            println("  ${pos((it as SecondarySpot.Pointer.TextRangeBased).textRange.range!!.startOffset)} ${it.description}")
        }
    }
    return e
}

fun lintProject(dir: String) {
    linter(dir).requestProjectProblems()
    // Polls every 100 ms with no time limit until any notification shows.
    while (Notification.shown.isEmpty()) Thread.sleep(100)
}

/**
 * Moves the caret to a[2] and then to 0, printing highlighters and end-of-line inlays each time.
 */
fun multispot(a: List<String>) = lint(a).run {
    for (o in listOf(a[2].toInt(), 0)) {
        caretModel.moveToOffset(o)
        // Waits up to 100 × 50 ms = 5 s, at a positive offset until multispot highlighting
        // appears, and at 0 until it is gone.
        repeat(100) { if ((multispotHighlighting == null) == (o > 0)) Thread.sleep(50) }
        // Highlighters that have a custom renderer are marked "connection". Only inlays in offsets
        // 0 to 999 are listed.
        println("$o: ${markupModel.allHighlighters.map { "${it.startOffset}-${it.endOffset}" + if (it.customRenderer != null) " connection" else "" }} " +
            inlayModel.getAfterLineEndElementsInRange(0, 999).map { (it.renderer as InlineSecondarySpotDescriptionRenderer).description })
    }
}

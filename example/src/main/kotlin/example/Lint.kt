// J12
package example

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.notification.Notification
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.*
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.util.concurrent.CountDownLatch
import org.ixbetec.cargo.project.model.cargoProjects
import org.ixbetec.ide.annotator.external.*
import org.ixbetec.lang.utils.*

fun lint(dir: String, file: String): Editor {
    val project = openProject(dir)
    project.cargoProjects.refreshAllProjects(true).get()
    val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByPath(file)!!)!!
    val editor = EditorFactory.getInstance().createEditor(document, project)
    val done = CountDownLatch(1)
    project.messageBus.connect().subscribe(RsExternalLinterListener.TOPIC, RsExternalLinterListener {
        println("run completed: ${it.virtualFile?.name}")
        done.countDown()
    })
    project.service<RsExternalLinterService>().requestHighlighting(editor)
    done.await()
    fun pos(o: Int) = document.getLineNumber(o).let { "${it + 1}:${o - document.getLineStartOffset(it) + 1}" }
    for (h in DaemonCodeAnalyzerImpl.getHighlights(document, null, project)) {
        val spots = (h.problemGroup as? RsProblemGroup)?.secondarySpots
        println("${h.severity} ${pos(h.startOffset)}-${pos(h.endOffset)} ${h.description} code ${spots?.errorCode}")
        spots?.spots?.forEach { println("  ${(it as? SecondarySpot.Pointer.TextRangeBased)?.textRange?.range?.let { r -> pos(r.startOffset) }} ${it.description}") }
    }
    return editor
}

fun lintProject(dir: String) {
    val project = openProject(dir)
    project.cargoProjects.refreshAllProjects(true).get()
    project.service<RsExternalLinterService>().requestProjectProblems()
    while (Notification.shown.isEmpty()) Thread.sleep(100)
}

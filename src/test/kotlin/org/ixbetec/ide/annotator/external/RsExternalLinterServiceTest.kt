package org.ixbetec.ide.annotator.external

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.ixbetec.cargo.project.model.cargoProjects
import org.ixbetec.cargo.toolchain.RsToolchainBase
import org.ixbetec.cargo.toolchain.tools.CargoCheckArgs
import org.ixbetec.lang.utils.RsProblemGroup
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

const val CRATE_MAIN = "// Grüße, café\nfn main() {\n    let s = String::from(\"é\");\n    let unused = 1;\n    let t = s;\n    println!(\"{} {}\", s, t);\n}\n"

/** A crate in [dir] whose main.rs is [CRATE_MAIN], opened as a project with main.rs in an editor. */
fun openCrate(dir: Path): Pair<Project, Editor> {
    dir.resolve("Cargo.toml").writeText("[package]\nname = \"t\"\nversion = \"0.1.0\"\nedition = \"2021\"\n")
    val main = dir.resolve("src").createDirectories().resolve("main.rs").apply { writeText(CRATE_MAIN) }
    val project = ProjectManager.getInstance().openProject(dir)
    project.cargoProjects.refreshAllProjects(true).get()
    val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByNioFile(main)!!)!!
    return project to EditorFactory.getInstance().createEditor(document, project)
}

/** Lints the crate of [editor] as the highlighting pass does, and waits for the run. */
fun lint(project: Project, editor: Editor) {
    val done = CountDownLatch(1)
    project.messageBus.connect().subscribe(RsExternalLinterListener.TOPIC, RsExternalLinterListener { done.countDown() })
    project.service<RsExternalLinterService>().requestHighlighting(editor)
    assertTrue(done.await(3, TimeUnit.MINUTES))
}

class RsExternalLinterServiceTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `cargo check highlights the open file`() {
        val (project, editor) = openCrate(dir)
        lint(project, editor)
        val highlights = DaemonCodeAnalyzerImpl.getHighlights(editor.document, null, project)
        assertEquals(listOf(HighlightSeverity.WARNING, HighlightSeverity.ERROR), highlights.map { it.severity })
        val error = highlights[1]
        assertEquals("borrow of moved value: `s` [E0382]", error.description)
        assertEquals("s", editor.document.text.substring(error.startOffset, error.endOffset))
        val spots = (error.problemGroup as RsProblemGroup).secondarySpots!!
        assertEquals(listOf("value moved here", "move occurs because `s` has type `String`, which does not implement the `Copy` trait"), spots.spots!!.map { it.description })
        ProjectManager.getInstance().closeProject(project)
        assertEquals(JobState.Stopped, project.service<RsExternalLinterService>().jobState.value)
    }

    @Test
    fun `a document changed after the request keeps its highlights`() {
        val project = ProjectManager.getInstance().openProject(dir)
        val file = dir.resolve("a.rs").apply { writeText("fn f() {}\n") }
        val vf = LocalFileSystem.getInstance().findFileByNioFile(file)!!
        val document = FileDocumentManager.getInstance().getDocument(vf)!!
        val request = DocumentToHighlight(document, PsiManager.getInstance(project).findFile(vf)!!, EditorFactory.getInstance().createEditor(document, project), document.modificationStamp)
        document.insertString(0, "\n")
        val info = com.intellij.codeInsight.daemon.impl.HighlightInfo.newHighlightInfo(HighlightInfoType.ERROR).range(0, 1).create()!!
        runBlocking { project.service<RsExternalLinterService>().setHighlightersToEditor(request, listOf(info)) }
        assertEquals(emptyList<Any>(), DaemonCodeAnalyzerImpl.getHighlights(document, null, project))
    }

    @Test
    fun `a run that fails gives an empty result`() {
        val project = ProjectManager.getInstance().openProject(dir)
        val args = CargoRequest.LinterArgs(RsToolchainBase(dir.resolve("none")), CargoCheckArgs(CargoCheckArgs.Linter.CARGO_CHECK, dir, emptyList()))
        val result = runBlocking { project.service<RsExternalLinterService>().runExternalLinter(args) }
        assertEquals(0, result.messages.size)
    }
}

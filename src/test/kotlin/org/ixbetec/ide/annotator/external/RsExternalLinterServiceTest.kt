/*
 * Runs the external linter service end to end on a small binary crate and checks what reaches the
 * editor. openCrate writes the crate, waits for its Cargo refresh, and opens an editor on main.rs.
 * lint requests highlighting and waits on the linter topic until a run reports. Both helpers are
 * shared with the multispot test. Other tests check that results are dropped for a document edited
 * after the request, and that a toolchain that cannot run gives an empty result.
 */
package org.ixbetec.ide.annotator.external

import com.intellij.codeInsight.daemon.impl.*
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.*
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path
import java.util.concurrent.*
import kotlin.io.path.*
import kotlinx.coroutines.runBlocking
import org.ixbetec.cargo.project.model.cargoProjects
import org.ixbetec.cargo.toolchain.RsToolchainBase
import org.ixbetec.cargo.toolchain.tools.CargoCheckArgs
import org.ixbetec.lang.utils.RsProblemGroup
import org.ixbetec.openapiext.toPsiFile
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * main moves s into t and then uses s, which makes cargo check report E0382. The Grüße and é text
 * makes byte offsets differ from character offsets.
 */
const val CRATE_MAIN = "// Grüße\nfn main() {\n    let s = String::from(\"é\");\n    let unused = 1;\n    let t = s;\n    println!(\"{} {}\", s, t);\n}\n"

/**
 * The refresh is awaited so the crate is known to the project before any linting starts.
 */
fun openCrate(dir: Path): Pair<Project, Editor> {
    dir.resolve("Cargo.toml").writeText("[package]\nname = \"t\"\nedition = \"2021\"\n")
    val main = dir.resolve("src").createDirectories().resolve("main.rs").apply { writeText(CRATE_MAIN) }
    val project = ProjectManager.getInstance().openProject(dir)
    project.cargoProjects.refreshAllProjects(true).get()
    val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByNioFile(main)!!)!!
    return project to EditorFactory.getInstance().createEditor(document, project)
}

fun lint(project: Project, editor: Editor) {
    val done = CountDownLatch(1)
    // The subscription comes before the request, so a fast reply cannot be missed.
    project.messageBus.connect().subscribe(RsExternalLinterListener.TOPIC, RsExternalLinterListener { done.countDown() })
    project.service<RsExternalLinterService>().requestHighlighting(editor)
    // Three minutes leaves room for a full cargo check build.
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
        // One warning and then the E0382 error are expected.
        assertEquals(listOf(HighlightSeverity.WARNING, HighlightSeverity.ERROR), highlights.map { it.severity })
        val error = highlights[1]
        assertEquals("borrow of moved value: `s` [E0382]", error.description)
        // The error starts at s in the println call, the use after the move.
        assertEquals(CRATE_MAIN.indexOf("s, t"), error.startOffset)
        assertEquals("value moved here", (error.problemGroup as RsProblemGroup).secondarySpots!!.spots!![0].description)
        ProjectManager.getInstance().closeProject(project)
        // Closing the project must leave the service's job stopped.
        assertEquals(JobState.Stopped, project.service<RsExternalLinterService>().jobState.value)
    }

    @Test
    fun `highlights of a document changed since the request are dropped`() {
        val (project, editor) = openCrate(dir)
        // The request is built over an empty document that is then edited, so highlights set
        // afterwards must not be applied.
        val document = Document("")
        val request = DocumentToHighlight(document, editor.document.toPsiFile(project)!!, editor, 0)
        document.insertString(0, "\n")
        val info = HighlightInfo.newHighlightInfo(HighlightInfoType.ERROR).range(0, 1).create()!!
        runBlocking { project.service<RsExternalLinterService>().setHighlightersToEditor(request, listOf(info)) }
        assertEquals(emptyList<Any>(), DaemonCodeAnalyzerImpl.getHighlights(document, null, project))
    }

    @Test
    fun `a run that fails gives an empty result`() {
        // A toolchain rooted at a missing none folder cannot run cargo, and the service answers
        // with no messages instead of throwing.
        val args = CargoRequest.LinterArgs(RsToolchainBase(dir.resolve("none")), CargoCheckArgs(CargoCheckArgs.Linter.CARGO_CHECK, dir, emptyList()))
        val service = ProjectManager.getInstance().openProject(dir).service<RsExternalLinterService>()
        assertEquals(0, runBlocking { service.runExternalLinter(args) }.messages.size)
    }
}

// The host example: plays the IDE's part for each job of the plug-in's parts (see README.md).
package example

import com.intellij.openapi.editor.*
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.*
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.runBlocking
import org.ixbetec.cargo.project.model.cargoProjects
import java.nio.file.Path
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val rest = args.drop(1)
    when (args.firstOrNull()) {
        "cargo-args" -> cargoArgs(rest)
        "icons" -> icons()
        "popup-menu" -> println(popupMenu(rest))
        "open-project" -> rest.forEach { openProject(it) }
        "db-suggestion" -> dbSuggestion(rest[0])
        "rustc-private" -> rustcPrivate(rest)
        "rustup-watch" -> rustupWatch(rest)
        "learn-banner" -> learnBanner(rest)
        "terminal-complete" -> terminalComplete(rest)
        "sqlx-items" -> sqlxItems(rest[0])
        "llm-request", "llm-answer" -> llm(rest[0], rest[1].toInt(), rest.getOrNull(2).takeIf { args[0] == "llm-answer" })
        "lexemes" -> lexemes(rest[0])
        "quote" -> quote(rest[0], rest[1].toInt())
        "debugger-range" -> debuggerRange(rest)
        "debugger-eval" -> debuggerEval(rest)
        "lint" -> lint(rest)
        "lint-project" -> lintProject(rest[0])
        "multispot" -> multispot(rest)
        "full-line" -> fullLine(rest)
        else -> {
            System.err.println("usage: ./run JOB ARGS... (see README.md)")
            exitProcess(2)
        }
    }
    exitProcess(0)
}

/** Opens [dir] as a project and runs the post-startup activities of plugin.xml, as the host does. */
fun openProject(dir: String): Project {
    val project = ProjectManager.getInstance().openProject(Path.of(dir))
    println("opened project ${project.name}")
    runBlocking {
        ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity").extensionList.forEach { it.execute(project) }
    }
    return project
}

/** Opens [dir] as a project and loads its Cargo projects. */
fun openCargoProject(dir: String) = openProject(dir).also { it.cargoProjects.refreshAllProjects(true).get() }

/** Opens [file] in an editor of [project] (by default the file's folder), with the caret at [offset]. */
fun openEditor(file: String, offset: Int = 0, project: Project = ProjectManager.getInstance().openProject(Path.of(file).toAbsolutePath().parent)): Editor {
    val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByNioFile(Path.of(file))!!)!!
    return EditorFactory.getInstance().createEditor(document, project).apply { caretModel.moveToOffset(offset) }
}

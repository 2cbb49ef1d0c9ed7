package org.ixbetec.ide.annotator.external

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.UpdateHighlightersUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import java.nio.file.Path
import org.ixbetec.cargo.toolchain.RsToolchainBase
import org.ixbetec.cargo.toolchain.tools.CargoCheckArgs
import org.ixbetec.cargo.toolchain.tools.cargo
import org.ixbetec.stdext.RsResult

object RsExternalLinterUtils {
    private val LOG = logger<RsExternalLinterUtils>()

    /** The external linter's group among the highlights of a document. */
    private const val HIGHLIGHTS_GROUP = 0x5273

    /**
     * Saves the documents and runs the linter of [args] with JSON messages in [dir]; gives the compiler
     * messages, or null when it could not be run.
     */
    fun saveDocumentsAndCheck(
        toolchain: RsToolchainBase,
        project: Project,
        dir: Path,
        args: CargoCheckArgs,
        isOnTheFly: Boolean
    ): RsExternalLinterResult? {
        FileDocumentManager.getInstance().saveAllDocuments()
        val started = System.currentTimeMillis()
        val command = listOf(args.linter.command, "--message-format=json") + args.extraArguments
        val output = when (val result = toolchain.cargo().execute(dir, command)) {
            is RsResult.Ok -> result.ok
            is RsResult.Err -> return null.also { LOG.warn("${args.linter.name} failed: ${result.err.message}") }
        }
        val gson = Gson()
        val messages = output.stdout.lineSequence()
            .filter { it.startsWith("{") }
            .map { JsonParser.parseString(it).asJsonObject }
            .filter { it["reason"]?.asString == "compiler-message" }
            .map { gson.fromJson(it["message"], RsExternalLinterResult.Message::class.java) }
            .map { m -> m.copy(spans = m.spans.map { it.copy(file_name = dir.resolve(it.file_name).normalize().toString()) }) }
            .toList()
        return RsExternalLinterResult(messages, System.currentTimeMillis() - started)
    }

    /** Replaces the linter's highlights of the document with [highlights]; the editor and the daemon see them. */
    fun setHighlightersToEditorInEdt(project: Project, document: DocumentToHighlight, highlights: List<HighlightInfo>) {
        val doc = document.document
        UpdateHighlightersUtil.setHighlightersToEditor(
            project, doc, 0, doc.textLength, highlights, document.editor.colorsScheme, HIGHLIGHTS_GROUP
        )
    }
}

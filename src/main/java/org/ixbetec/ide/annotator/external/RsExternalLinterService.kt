package org.ixbetec.ide.annotator.external

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.ixbetec.cargo.project.model.cargoProjects
import org.ixbetec.cargo.toolchain.RsToolchainBase
import org.ixbetec.cargo.toolchain.tools.CargoCheckArgs
import org.ixbetec.ide.notifications.RsExternalLinterSlowRunNotifier
import org.ixbetec.ide.statistics.RsCounterUsagesCollector
import org.ixbetec.lang.utils.RsProblemGroup
import org.ixbetec.openapiext.pathAsPath
import org.ixbetec.openapiext.toPsiFile

/**
 * Runs the external linter (`cargo check` or clippy) of the project's Cargo projects: for the highlighting
 * of open documents, and for the project-wide report. Requests are taken until the project closes.
 */
@Service(Service.Level.PROJECT)
class RsExternalLinterService(val project: Project, private val cs: CoroutineScope) : Disposable {
    /** The documents waiting for a run; a request for one already waiting, unchanged, is dropped. */
    val documentsToBeHighlighted: MutableSet<DocumentToHighlight> = HashSet()

    private val state = MutableStateFlow(JobState.Running)
    val jobState: StateFlow<JobState> get() = state

    private val requests = Channel<CargoRequest>(Channel.UNLIMITED)

    /** The last run of each Cargo project folder, with the stamps of the open documents when it started. */
    private val lastRuns = ConcurrentHashMap<Path, Pair<Map<Document, Long>, Deferred<RsExternalLinterResult>>>()

    init {
        cs.launch {
            merge(requests.receiveAsFlow(), StoppedJobFlow(state)).takeWhile { it != Unit }.collect { request ->
                when (request) {
                    is CargoRequest.DocumentHighlight -> cs.launch { highlightDocument(request) }
                    is CargoRequest.ProjectProblems -> cs.launch { reportProjectProblems(this@RsExternalLinterService, request) }
                }
            }
        }
    }

    /** What the highlighting pass calls for the file of [editor]: lints its Cargo project and highlights it. */
    fun requestHighlighting(editor: Editor) {
        val document = editor.document
        val file = document.toPsiFile(project) ?: return
        val path = file.virtualFile?.pathAsPath ?: return
        val dir = project.cargoProjects.allProjects.map { it.manifest.parent }
            .filter { path.startsWith(it) }.maxByOrNull { it.nameCount } ?: return
        val args = linterArgs(dir) ?: return
        requests.trySend(CargoRequest.DocumentHighlight(DocumentToHighlight(document, file, editor, document.modificationStamp), args))
    }

    /** Lints every Cargo project of the project and reports their problems. */
    fun requestProjectProblems() {
        requests.trySend(CargoRequest.ProjectProblems(project.cargoProjects.allProjects.mapNotNull { linterArgs(it.manifest.parent) }))
    }

    private fun linterArgs(dir: Path): CargoRequest.LinterArgs? =
        RsToolchainBase.suggest(dir)?.let { CargoRequest.LinterArgs(it, CargoCheckArgs.forCargoProject(dir)) }

    private suspend fun highlightDocument(request: CargoRequest.DocumentHighlight) {
        val document = request.documentToHighlight
        synchronized(documentsToBeHighlighted) { if (!documentsToBeHighlighted.add(document)) return }
        var started = false
        // A run under way or finished that saw the document as it is now serves it
        val (_, run) = lastRuns.compute(request.linterArgs.args.cargoProjectDirectory) { _, last ->
            last?.takeIf { it.first[document.document] == document.documentStamp }
                ?: (EditorFactory.getInstance().allEditors.associate { it.document to it.document.modificationStamp } to
                    cs.async { runExternalLinter(request.linterArgs, true) }).also { started = true }
        }!!
        if (!started) {
            try {
                checkAndHighlightFileUpdate(document, this, run.await())
            } finally {
                synchronized(documentsToBeHighlighted) { documentsToBeHighlighted.remove(document) }
            }
            return
        }
        val result = run.await()
        withContext(Dispatchers.EDT) { project.service<RsExternalLinterSlowRunNotifier>().reportDuration(result.executionTime) }
        processRequestsUpdate(document, this, result, request, request)
    }

    /** Runs the linter for one Cargo project; a run that fails gives an empty result. */
    suspend fun runExternalLinter(linterArgs: CargoRequest.LinterArgs, isOnTheFly: Boolean = false): RsExternalLinterResult {
        val args = linterArgs.args
        return try {
            withContext(Dispatchers.IO) {
                coroutineToIndicator {
                    RsExternalLinterUtils.saveDocumentsAndCheck(linterArgs.toolchain, project, args.cargoProjectDirectory, args, isOnTheFly)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null.also { LOG.warn("Failed to run ${args.linter.name}", e) }
        } ?: RsExternalLinterResult(emptyList(), 0)
    }

    /** Puts [highlights] on the document unless it changed since the request. */
    suspend fun setHighlightersToEditor(document: DocumentToHighlight, highlights: List<HighlightInfo>) {
        withContext(Dispatchers.EDT + ModalityState.stateForComponent(document.editor.component).asContextElement()) {
            if (document.documentStamp == document.document.modificationStamp) {
                RsExternalLinterUtils.setHighlightersToEditorInEdt(project, document, highlights)
            }
        }
    }

    /** The linter found no errors: the errors that the IDE's own analysis shows in the document are false positives. */
    fun maybeReportFalsePositives(document: DocumentToHighlight) {
        val count = DaemonCodeAnalyzerImpl.getHighlights(document.document, HighlightSeverity.ERROR, project)
            .count { (it.problemGroup as? RsProblemGroup)?.isFromExternalLinter != true }
        if (count > 0) RsCounterUsagesCollector.logExternalLinterFalsePositives(project, count)
    }

    /** Shows the problems of each Cargo project (by folder) and a summary in one notification. */
    fun reportProblems(results: List<Pair<Path, RsExternalLinterResult>>) {
        val base = Path.of(project.basePath ?: "")
        val problems = results.flatMap { it.second.messages }.mapNotNull { message ->
            val span = message.spans.firstOrNull { it.is_primary } ?: return@mapNotNull null
            val code = message.code?.let { " [${it.code}]" }.orEmpty()
            message.level to "${base.relativize(Path.of(span.file_name))}:${span.line_start}:${span.column_start}: " +
                "${message.level}: ${message.message}$code"
        }
        val errors = problems.count { it.first == "error" }
        val warnings = problems.count { it.first == "warning" }
        val type = when {
            errors > 0 -> NotificationType.ERROR
            warnings > 0 -> NotificationType.WARNING
            else -> NotificationType.INFORMATION
        }
        val summary = "$errors errors, $warnings warnings in ${results.size} Cargo projects"
        Notification("Rust External Linter", summary, problems.joinToString("\n") { it.second }, type).notify(project)
    }

    override fun dispose() {
        state.value = JobState.Stopped
    }

    private companion object {
        private val LOG = logger<RsExternalLinterService>()
    }
}

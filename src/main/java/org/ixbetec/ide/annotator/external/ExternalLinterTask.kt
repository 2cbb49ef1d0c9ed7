/*
 * Runs one external linter check per task in a background coroutine and hands its result to every
 * document that asks for highlights. The deferred result starts as soon as the task is
 * constructed. Meanwhile addHandler records documents in an atomic state that says whether the run
 * is still going. When the run ends, the state swaps to Finished and highlighting starts for the
 * recorded documents. Handlers added later highlight at once from the stored result.
 */
package org.ixbetec.ide.annotator.external

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzerSettings
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.ixbetec.cargo.toolchain.RsToolchainBase
import org.ixbetec.cargo.toolchain.tools.CargoCheckArgs
import org.ixbetec.ide.notifications.RsExternalLinterSlowRunNotifier

private class ExternalLinterTask(
    private val project: Project,
    private val generationScope: CoroutineScope,
    private val limitedIoDispatcher: CoroutineDispatcher,
    private val toolchain: RsToolchainBase,
    private val args: CargoCheckArgs,
    private val isOnTheFly: Boolean,
) {
    /**
     * Taken at construction, so the pre-run delay counts time already spent waiting for the async
     * block to start.
     */
    private val startTime = System.currentTimeMillis()
    private val autoReparseDelay: Int = DaemonCodeAnalyzerSettings.getInstance().autoReparseDelay

    private val state: AtomicReference<State> = AtomicReference(State.Running())

    /**
     * Launched eagerly in generationScope, so cancelling that scope cancels both the linter run
     * and every highlighting job started from this task.
     */
    val result: Deferred<RsExternalLinterResult> = generationScope.async(CoroutineName(args.linter.name)) {
        run()
    }

    private sealed class State {
        data class Running(val documents: Set<DocumentToHighlight> = emptySet()) : State()
        class Finished(val result: RsExternalLinterResult) : State()
    }

    private suspend fun run(): RsExternalLinterResult {
        // On-the-fly runs wait until at least 300 ms have passed since the task was created
        if (isOnTheFly && autoReparseDelay < 300) {
            // Example: with autoReparseDelay 100, remainingWait is 200; if 50 ms have elapsed, the
            // coroutine delays a further 150 ms.
            val remainingWait = 300 - autoReparseDelay
            val elapsedSinceStart = System.currentTimeMillis() - startTime
            if (remainingWait > elapsedSinceStart) {
                delay(remainingWait - elapsedSinceStart)
            }
        }
        // Any failure other than cancellation is logged and becomes an empty result with execution
        // time 0, so waiting handlers still reach the Finished state.
        val rawResults = try {
            withContext(limitedIoDispatcher) {
                // Lets the blocking check observe coroutine cancellation through a progress
                // indicator.
                coroutineToIndicator {
                    RsExternalLinterUtils.saveDocumentsAndCheck(toolchain, project, args.cargoProjectDirectory, args, isOnTheFly)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of being logged and swallowed as a
            // linter failure.
            throw e
        } catch (e: Throwable) {
            LOG.warn("Failed to run external linter", e)
            null
        } ?: RsExternalLinterResult(emptyList(), 0L)

        // Paired with getAndUpdate in addHandler, this atomic swap means each handler either sits
        // in the Running set and is highlighted here, or sees Finished and highlights itself.
        when (val state = state.getAndSet(State.Finished(rawResults))) {
            is State.Running -> {
                state.documents.forEach { launchCoroutineForDocumentHighlighting(it, rawResults) }
                // Run duration is reported only when at least one document was waiting for it, on
                // the EDT in a non-modal state.
                if (state.documents.isNotEmpty()) {
                    project.service<RsExternalLinterSlowRunNotifier>()
                        .also {
                            generationScope.launch(Dispatchers.EDT + ModalityState.nonModal().asContextElement()) {
                                it.reportDuration(rawResults.executionTime)
                            }
                        }
                }
            }
            is State.Finished -> Unit
        }
        return rawResults
    }

    private fun launchCoroutineForDocumentHighlighting(document: DocumentToHighlight, result: RsExternalLinterResult) {
        val job = generationScope.launch(CoroutineName("${args.linter.name}-highlighting")) {
            val highlights = runReadActionWhenInspectionsReady(document.document, document.file) {
                convertHighlightsForFile(result, document.file)
            }
            setHighlightersToEditor(document, highlights)
        }

        // Only EditorImpl exposes a disposable; closing it cancels pending highlighting, and the
        // registration is disposed once the job completes.
        if (document.editor is EditorImpl) {
            val cancelOnClose = Disposable { job.cancel() }
            Disposer.register(document.editor.disposable, cancelOnClose)
            // Fires on normal completion and on cancellation, so the registration never outlives
            // the job on the editor's disposable.
            job.invokeOnCompletion { Disposer.dispose(cancelOnClose) }
        }
    }

    private suspend fun setHighlightersToEditor(handler: DocumentToHighlight, highlights: List<HighlightInfo>) {
        // The modality comes from the editor's component, so the update can also run while that
        // component is shown in a modal dialog.
        withContext(Dispatchers.EDT + ModalityState.stateForComponent(handler.editor.component).asContextElement()) {
            // The document was changed after the linter run, so the highlights are outdated
            if (handler.documentStamp != handler.document.modificationStamp) return@withContext
            RsExternalLinterUtils.setHighlightersToEditorInEdt(project, handler, highlights)
        }
    }

    fun addHandler(handler: DocumentToHighlight) {
        // getAndUpdate may rerun this lambda under contention, so it only builds the new state and
        // any launching happens afterwards. Adding a handler that is already in the set changes
        // nothing.
        when (val oldState = state.getAndUpdate {
            when (it) {
                is State.Running -> it.copy(documents = it.documents + handler)
                is State.Finished -> it
            }
        }) {
            is State.Finished -> launchCoroutineForDocumentHighlighting(handler, oldState.result)
            is State.Running -> Unit
        }
    }

    companion object {
        /**
         * Messages are logged under the RsExternalLinterService category, not this class.
         */
        private val LOG = Logger.getInstance(RsExternalLinterService::class.java)
    }
}

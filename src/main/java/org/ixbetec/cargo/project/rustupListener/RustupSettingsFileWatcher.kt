/*
 * Watches rustup's settings.toml and, when present, the update-hashes directory beside it, and
 * asks each registered project to refresh its Cargo projects when either changes. Projects
 * register a per-project listener on every Cargo projects update. The first registration starts a
 * single watcher coroutine, and disposing the last project cancels it. A registry flag can also
 * stop or restart the watcher. One lock guards both the listener set and the current job, and file
 * events pass through a debounced shared flow so that a burst of changes leads to one refresh.
 */
package org.ixbetec.cargo.project.rustupListener

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import org.ixbetec.cargo.project.model.CargoProject
import org.ixbetec.cargo.project.model.CargoProjectsService
import org.ixbetec.cargo.project.model.cargoProjects
import org.ixbetec.cargo.project.settings.rustSettings

@Service
class RustupSettingsFileWatcher(private val cs: CoroutineScope) {

    private val DEBOUNCE_DELAY_MS = 2000L
    /**
     * Guards projectListeners and currentJob; the registry listener calls startWatching and
     * stopWatching without holding it.
     */
    private val listenersLock = ReentrantLock()
    private val projectListeners: MutableSet<RustupSettingsFileWatcherListener> = mutableSetOf()
    private var currentJob: Job? = null

    private fun addListener(listener: RustupSettingsFileWatcherListener): Unit = listenersLock.withLock {
        // Set.add returns false for a listener already present, so the repeated
        // cargoProjectsUpdated calls for one project do nothing.
        if (projectListeners.add(listener)) {
            startWatching()
        }
    }

    private fun removeListener(listener: RustupSettingsFileWatcherListener): Unit = listenersLock.withLock {
        // Stops only when this removal actually emptied the set; removing an unknown listener
        // changes nothing.
        if (projectListeners.remove(listener) && projectListeners.isEmpty()) {
            stopWatching()
        }
    }

    private fun stopWatching() {
        LOG.info("Stopping rustup watcher")
        ensureLocked {
            // Cancelling ends the watch loop through checkCanceled or the interrupted take(), and
            // `use` then closes the watch service.
            currentJob?.cancel()
            currentJob = null
        }
    }

    private fun startWatching() {
        ensureLocked {
            // When createWatcher returns null because the registry flag is off, currentJob stays
            // null, so a later call can still start a watcher.
            if (currentJob == null && projectListeners.isNotEmpty()) {
                currentJob = createWatcher()
            }
        }
    }

    /**
     * Takes the lock only when this thread does not already hold it, so the same body works from
     * addListener or removeListener and from the registry listener.
     */
    private inline fun ensureLocked(action: () -> Unit) {
        if (listenersLock.isHeldByCurrentThread) {
            action()
        } else {
            listenersLock.withLock { action() }
        }
    }

    private fun createWatcher(): Job? {
        if (!Registry.`is`("rustup.watcher.enabled")) {
            return null
        }
        return cs.launch(CoroutineName("Listen for updates of rustup settings.toml")) {
            // Captured so that the loop inside withContext can cancel the whole watcher, including
            // the collector child, when its watch key becomes invalid.
            val parentScope = this
            // Bursts of file events are collapsed through this intermediate flow
            val rustupUpdates = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
            // With one buffer slot and DROP_OLDEST, emit never suspends. collectLatest restarts
            // the delay on each new event, so events at 0 s and 1.5 s give one notification at 3.5
            // s.
            launch {
                rustupUpdates.collectLatest {
                    delay(DEBOUNCE_DELAY_MS)
                    // Copies the listeners under the lock and calls them after releasing it, so a
                    // listener's work cannot block add or remove.
                    val listeners = listenersLock.withLock { projectListeners.toList() }
                    listeners.forEach { it.rustupSettingsChanged() }
                }
            }

            withContext(Dispatchers.IO) {
                try {
                    // Prefers RUSTUP_HOME/settings.toml, then ~/.rustup/settings.toml, keeping
                    // each only if it is a regular file. If neither exists, the block returns
                    // early and the service is closed.
                    FileSystems.getDefault().newWatchService().use { watchService ->
                        val path = System.getenv("RUSTUP_HOME")
                            ?.let { Paths.get(it, "settings.toml") }
                            ?.takeIf { it.isRegularFile() }
                            ?: System.getProperty("user.home")
                                ?.let { Paths.get(it, ".rustup/settings.toml") }
                                ?.takeIf { it.isRegularFile() }
                            ?: return@use

                        LOG.info("Watching rustup settings.toml at $path")
                        // A WatchService registers directories, not files, so the parent is
                        // watched and events for other files are filtered by name below.
                        path.parent.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY)
                        val updateHashes = path.parent.resolve("update-hashes")
                        // update-hashes is registered only if it exists when watching starts.
                        if (Files.isDirectory(updateHashes)) {
                            updateHashes.register(
                                watchService,
                                StandardWatchEventKinds.ENTRY_MODIFY,
                                StandardWatchEventKinds.ENTRY_CREATE
                            )
                        }

                        while (true) {
                            checkCanceled()
                            // runInterruptible lets coroutine cancellation interrupt the blocking
                            // take().
                            val watchKey = runInterruptible { watchService.take() }
                            try {
                                // pollEvents drains the key. For an update-hashes key the first
                                // branch consumes its events, so the second branch's call only
                                // sees events for the settings directory key.
                                val listenerMustBeUpdated = when {
                                    watchKey.watchable()
                                        .let { it as? Path }?.fileName?.toString() == "update-hashes" &&
                                        watchKey.pollEvents().isNotEmpty() -> {
                                        LOG.info("Installed rust toolchains changed")
                                        true
                                    }
                                    watchKey.pollEvents().any { event ->
                                        (event.context() as? Path)?.fileName?.toString() == "settings.toml"
                                    } -> {
                                        LOG.info("Rustup settings.toml changed")
                                        true
                                    }
                                    else -> false
                                }

                                if (listenerMustBeUpdated) {
                                    rustupUpdates.emit(Unit)
                                }
                            } finally {
                                // reset returns false once the key is invalid, for example when
                                // the directory is deleted, and the watcher then cancels itself.
                                if (!watchKey.reset()) {
                                    parentScope.cancel()
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    // An I/O error is logged and ends this watcher's coroutine.
                    LOG.warn("IO error in rustup watcher", e)
                }
            }
        }
    }

    /**
     * Runs on each Cargo projects update; the listener is added only once because the set ignores
     * duplicates.
     */
    class ProjectsListener(private val project: Project) : CargoProjectsService.CargoProjectsListener {
        override fun cargoProjectsUpdated(service: CargoProjectsService, projects: Collection<CargoProject>) {
            val fileWatcher = service<RustupSettingsFileWatcher>()
            fileWatcher.addListener(project.service<RustupSettingsFileWatcherListener>())
        }
    }

    class RegistryListener : RegistryValueListener {
        override fun afterValueChanged(value: RegistryValue) {
            if (value.key != "rustup.watcher.enabled") return

            // Enabling starts a watcher only if projects are registered and none is running.
            if (!value.asBoolean()) {
                LOG.info("Rustup watcher disabled by registry")
                service<RustupSettingsFileWatcher>().stopWatching()
            } else {
                LOG.info("Rustup watcher enabled by registry")
                service<RustupSettingsFileWatcher>().startWatching()
            }
        }
    }

    /** Per-project receiver of rustup settings changes */
    @Service(Service.Level.PROJECT)
    private class RustupSettingsFileWatcherListener(private val project: Project) : Disposable {
        /**
         * Ignores changes for disposed projects or those with auto-update turned off.
         */
        fun rustupSettingsChanged() {
            if (project.isDisposed) return
            if (!project.rustSettings.autoUpdateEnabled) return
            project.cargoProjects.refreshAllProjects(false)
        }

        /**
         * Disposing the last project's listener stops the shared watcher.
         */
        override fun dispose() {
            service<RustupSettingsFileWatcher>().removeListener(this)
        }
    }

    companion object {
        private val LOG = Logger.getInstance(RustupSettingsFileWatcher::class.java)
    }
}

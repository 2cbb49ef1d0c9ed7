/*
 * Keeps the Cargo projects of one IDE project and reloads them on request. Each refresh runs on
 * the IO dispatcher under a mutex. It finds or reuses the manifests, loads each one through cargo
 * metadata, stores the list and publishes it before the future completes. A manifest without a
 * toolchain or metadata still gives a CargoProject, with a null workspace and a logged warning.
 */
package org.ixbetec.cargo.project.model

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.future
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.ixbetec.cargo.toolchain.RsToolchainBase
import org.ixbetec.cargo.toolchain.impl.CargoMetadata
import org.ixbetec.cargo.toolchain.tools.cargo
import org.ixbetec.stdext.RsResult

/**
 * The Cargo projects of an IDE project: the one of the Cargo.toml at its root, or else those of the
 * Cargo.toml files in its top folders, each loaded with `cargo metadata`.
 */
@Service(Service.Level.PROJECT)
class CargoProjectsService(val project: Project, private val cs: CoroutineScope) {
    /**
     * Lets one refresh run at a time, so the stored list and the published one come from the same
     * refresh.
     */
    private val refreshLock = Mutex()

    /**
     * Replaced whole by each refresh and never changed in place. Volatile lets readers on other
     * threads see the newest list.
     */
    @Volatile
    var allProjects: List<CargoProject> = emptyList()
        private set

    /**
     * Loads the Cargo projects again, looking for new Cargo.toml files when [discoverProjects] (or when
     * none is known yet), and tells the CargoProjectsListener subscribers.
     */
    fun refreshAllProjects(discoverProjects: Boolean): CompletableFuture<List<CargoProject>> = cs.future(Dispatchers.IO) {
        refreshLock.withLock {
            // Without discovery the known manifests are reused. When none are known yet, it
            // discovers anyway, so a first call with false still searches.
            val manifests = if (discoverProjects || allProjects.isEmpty()) findManifests() else allProjects.map { it.manifest }
            // Loads one manifest after another while holding the lock, so a slow cargo run delays
            // every later refresh.
            val projects = manifests.map { load(it) }
            allProjects = projects
            // syncPublisher calls the subscribers on this IO thread, under the lock, before the
            // future completes.
            project.messageBus.syncPublisher(CARGO_PROJECTS_TOPIC).cargoProjectsUpdated(this@CargoProjectsService, projects)
            projects
        }
    }

    private fun findManifests(): List<Path> {
        // A project without a base path has no manifests.
        val root = Paths.get(project.basePath ?: return emptyList())
        val manifest = root.resolve(MANIFEST)
        // A root Cargo.toml wins, and subfolders are then not searched.
        if (Files.isRegularFile(manifest)) return listOf(manifest)
        return root.listDirectoryEntries().sorted().map { it.resolve(MANIFEST) }.filter { Files.isRegularFile(it) }
    }

    private fun load(manifest: Path): CargoProject {
        val dir = manifest.parent
        // suggest takes the first folder on PATH, or ~/.cargo/bin, that holds both cargo and
        // rustc.
        val cargo = RsToolchainBase.suggest(dir)?.cargo()
            ?: return CargoProject(manifest, null).also { LOG.warn("No Rust toolchain found for $manifest") }
        // Runs cargo metadata in the manifest's folder. An Ok result is cleaned into workspace
        // data, and an Err keeps the manifest with a null workspace.
        return when (val result = cargo.fetchMetadata(project, dir, emptyList(), null, EnvironmentVariablesData.DEFAULT, null)) {
            is RsResult.Ok -> CargoProject(manifest, CargoMetadata.clean(project, result.ok, null, dir))
            is RsResult.Err -> CargoProject(manifest, null).also { LOG.warn("Can't load $manifest: ${result.err.message}") }
        }
    }

    /**
     * A fun interface, so subscribers can pass a lambda.
     */
    fun interface CargoProjectsListener {
        fun cargoProjectsUpdated(service: CargoProjectsService, projects: Collection<CargoProject>)
    }

    companion object {
        private val LOG = Logger.getInstance(CargoProjectsService::class.java)
        private const val MANIFEST = "Cargo.toml"

        /**
         * JvmField exposes the topic to Java as a static field.
         */
        @JvmField
        val CARGO_PROJECTS_TOPIC: Topic<CargoProjectsListener> = Topic("cargo projects changes", CargoProjectsListener::class.java)
    }
}

/**
 * Returns the project-level instance of the service.
 */
val Project.cargoProjects: CargoProjectsService get() = service()

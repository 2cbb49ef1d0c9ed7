// rustc_private sources and the Rustup settings watcher.
package example

import com.intellij.openapi.project.ProjectManager
import java.util.concurrent.*
import kotlin.io.path.*
import org.ixbetec.cargo.project.model.*
import org.ixbetec.cargo.project.workspace.*
import org.ixbetec.cargo.toolchain.*
import org.ixbetec.cargo.toolchain.tools.*
import org.ixbetec.stdext.RsResult

/**
 * Fetches the rustc_private sources into a[0] with the first toolchain found on the search path,
 * and prints each package's name, origin and OUT_DIR, or the whole result when it is not Ok.
 */
fun rustcPrivate(a: List<String>) {
    val d = Path(a[0])
    val t = RsToolchainBase.suggest(null)!!
    val i = RustcInfo(t.rustc().queryVersion(null), null)
    // The first lambda fetches the sources and prints each reported error. The second recopies
    // them. fetchSources decides which one runs.
    val r = ToolchainSourcesFetcher.fetchSources(ToolchainProvidedSources.RUSTC_PRIVATE, ProjectManager.getInstance().defaultProject, {
        fetchRustcSrcInner(t.cargo(), d, emptyList(), i, it) { object : ProcessProgressListener { override fun error(t: String, m: String) = println("$t: $m") } }
    }, { tryRecopySources(d, t, i.version!!) })
    println((r as? RsResult.Ok)?.ok?.packages?.joinToString("\n") { "${it.name} ${it.origin} ${it.outDirPath}" } ?: r)
}

/**
 * Waits for the first Cargo refresh, then rewrites rustup's settings.toml. It prints the next
 * update, or null when none comes within 8 seconds.
 */
fun rustupWatch(a: List<String>) {
    val p = ProjectManager.getInstance().openProject(Path(a[0]))
    val q = LinkedBlockingQueue<Any>()
    // Subscribes before refreshing, so the first update cannot be missed.
    p.messageBus.connect().subscribe(CargoProjectsService.CARGO_PROJECTS_TOPIC, CargoProjectsService.CargoProjectsListener { _, c -> q.add(c) })
    p.cargoProjects.refreshAllProjects(true)
    q.take()
    Thread.sleep(1000)
    // Needs RUSTUP_HOME to be set.
    val s = Path(System.getenv("RUSTUP_HOME"), "settings.toml")
    // Writes the same text back, so the settings stay the same while the file is still written.
    s.writeText(s.readText())
    println("refreshed: ${q.poll(8, TimeUnit.SECONDS)}")
}

/*
 * Checks that a change to the rustup settings file under the user home triggers a Cargo projects
 * refresh, and that it does not while the rustup.watcher.enabled registry key is off. The test
 * points user.home at a temp folder and opens a crate. Every update published on the Cargo
 * projects topic goes into a queue, so each expectation is a blocking take or a timed poll.
 */
package org.ixbetec.cargo.project.rustupListener

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.ixbetec.cargo.*
import org.ixbetec.cargo.project.model.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RustupSettingsFileWatcherTest {
    @Test
    fun `Cargo projects refresh after settings_toml changes, not when the watcher is disabled`(@TempDir tmp: Path) {
        val home = System.getProperty("user.home")
        System.setProperty("user.home", "$tmp") // the watched settings.toml is under it
        try {
            tmp.write(".rustup/settings.toml" to "", "crate/Cargo.toml" to manifest("crate"), "crate/src/lib.rs" to "")
            val project = ProjectManager.getInstance().openProject(tmp.resolve("crate"))
            val updates = LinkedBlockingQueue<Collection<CargoProject>>()
            // The subscription is made before the first refresh, so no update can be missed.
            project.messageBus.connect().subscribe(CargoProjectsService.CARGO_PROJECTS_TOPIC,
                CargoProjectsService.CargoProjectsListener { _, p -> updates.add(p) })
            // take blocks until the initial refresh arrives and removes it from the queue, so
            // later polls only see refreshes caused by file writes.
            project.cargoProjects.refreshAllProjects(true)
            assertEquals("crate", updates.take().single().workspace!!.packages.single().name)
            Thread.sleep(1000)
            tmp.write(".rustup/settings.toml" to "a")
            assertNotNull(updates.poll(6, SECONDS))

            val enabled = Registry.get("rustup.watcher.enabled").apply { setValue(false) }
            tmp.write(".rustup/settings.toml" to "b")
            // Four seconds of silence is taken as proof that the write made while the key is off
            // caused no refresh.
            assertNull(updates.poll(4, SECONDS))
            enabled.setValue(true)
            ProjectManager.getInstance().closeProject(project)
        } finally {
            // Restored in finally, so a failed assertion cannot leave other tests with the temp
            // home.
            System.setProperty("user.home", home)
        }
    }
}

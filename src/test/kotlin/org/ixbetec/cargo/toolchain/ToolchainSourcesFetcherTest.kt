/*
 * Tests the package collection and environment setup that ToolchainSourcesFetcher uses for rustc
 * private sources. fetch runs a block with the fetcher as receiver inside fetchSources and returns
 * the block's result. env builds the extra environment for a given rustc version. The first test
 * walks a workspace whose crates-io source is replaced by a vendor directory, and the second finds
 * the first version that sets RUSTC_BOOTSTRAP.
 */
package org.ixbetec.cargo.toolchain

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path
import kotlin.io.path.createDirectories
import org.ixbetec.cargo.*
import org.ixbetec.cargo.toolchain.impl.RustcVersion
import org.ixbetec.cargo.toolchain.tools.cargo
import org.ixbetec.cargo.util.parseSemVer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ToolchainSourcesFetcherTest {
    private fun <T> fetch(provider: ToolchainSourcesFetcher.() -> T): T? =
        ToolchainSourcesFetcher.fetchSources(ToolchainProvidedSources.RUSTC_PRIVATE, ProjectManager.getInstance().defaultProject, { provider() }, { false })

    /**
     * The !! makes a null from fetchSources fail the test at once.
     */
    private fun env(version: String) = fetch { additionalEnvVariables(RustcVersion(version.parseSemVer())) }!!

    // app: foo from a vendored registry, bar for tests only
    @Test
    fun `walk keeps normal dependencies, prefixes ids and remaps vendored paths`(@TempDir tmp: Path) {
        // Cargo's directory sources expect a .cargo-checksum.json beside each vendored crate. The
        // config file replaces crates-io with the vendor folder, so foo resolves offline.
        val ws = tmp.resolve("ws").write(
            "Cargo.toml" to manifest("app", "[dependencies]\nfoo = \"1.0\"\n[dev-dependencies]\nbar = { path = \"bar\" }\n"),
            "src/lib.rs" to "", "bar/Cargo.toml" to manifest("bar"), "bar/src/lib.rs" to "",
            "vendor/foo/Cargo.toml" to manifest("foo", version = "1.0.0"), "vendor/foo/src/lib.rs" to "",
            "vendor/foo/.cargo-checksum.json" to """{"files":{},"package":null}""",
            ".cargo/config.toml" to "[source.crates-io]\nreplace-with = \"v\"\n[source.v]\ndirectory = \"vendor\"\n",
        )
        // deps is the parent of an existing foo-1.0.0 folder, and foo's source path is expected to
        // be moved from vendor to there.
        val deps = tmp.resolve("deps/foo-1.0.0").createDirectories().parent
        val cargo = RsToolchainBase.suggest(null)!!.cargo()
        val collector = fetch {
            PackagesCollector(cargo, deps, emptyList(), null, env("1.0.0"), null, "test")
                .apply { collectPackageMetadata(LocalFileSystem.getInstance().findFileByNioFile(ws)!!, "app") }
        }!!
        // Only foo and app are collected, because bar is only a dev-dependency; foo comes first.
        val (foo, app) = collector.allPackages
        assertEquals(listOf("foo", "app"), listOf(foo.name, app.name))
        assertEquals("$deps/foo-1.0.0/src/lib.rs", foo.targets.single().src_path)
        assertEquals(listOf("foo"), app.dependencies.map { it.name })
        // allNodes[1] is app's node, and its dependencies hold foo's id.
        assertEquals(listOf(foo.id), collector.allNodes[1].dependencies)
        assertEquals(listOf(app.id), collector.workspaceMembers)
        // The id prefix comes from the test string passed as the collector's last argument.
        assertTrue(app.id.startsWith("(test) "))
    }

    /**
     * Pre-release ordering decides the cases: 1.72.0-alpha.2 sorts before 1.72.0-beta and gets no
     * variable, while the beta and the release both get 1.
     */
    @Test
    fun `RUSTC_BOOTSTRAP from 1_72_0-beta`() = assertEquals(listOf(null, null, "1", "1"),
        listOf("1.71.1", "1.72.0-alpha.2", "1.72.0-beta", "1.72.0").map { env(it).envs["RUSTC_BOOTSTRAP"] })
}

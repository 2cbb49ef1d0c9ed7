/*
 * Exercises fetching rustc_private package data from a rustc source tree copied out of test
 * resources. fetch runs fetchRustcSrcInner inside ToolchainSourcesFetcher.fetchSources, using the
 * suggested toolchain's cargo, a target list and rustc info. Every error message the process
 * listener receives is collected in errors. Each test copies the tree into its own subfolder, and
 * before each test the data dir registry key is pointed under the temp folder.
 */
package org.ixbetec.cargo.project.workspace

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import java.io.File
import java.nio.file.Path
import org.ixbetec.cargo.*
import org.ixbetec.cargo.project.model.*
import org.ixbetec.cargo.project.workspace.RustcPrivateFetchError.*
import org.ixbetec.cargo.toolchain.*
import org.ixbetec.cargo.toolchain.tools.*
import org.ixbetec.stdext.RsResult
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.io.TempDir

class RustcPrivateDataTest {
    @TempDir
    lateinit var tmp: Path
    /**
     * The tests need a local toolchain; if suggest returns null, the !! fails while the test
     * instance is being built.
     */
    private val toolchain = RsToolchainBase.suggest(null)!!
    /**
     * The version is queried once per test instance, and the second RustcInfo field is left null.
     */
    private val info = RustcInfo(toolchain.rustc().queryVersion(null), null)
    private val errors = mutableListOf<String>()

    @BeforeEach
    fun dataDir() = Registry.get("org.ixbetec.rust.data.dir").setValue("$tmp/data")

    private fun fetch(dir: Path, info: RustcInfo? = this.info, targets: List<String> = emptyList()) =
        ToolchainSourcesFetcher.fetchSources(ToolchainProvidedSources.RUSTC_PRIVATE, ProjectManager.getInstance().defaultProject, {
            fetchRustcSrcInner(toolchain.cargo(), dir, targets, info, it) {
                object : ProcessProgressListener { override fun error(title: String, message: String) { errors += message } }
            }
        }, { false })

    private fun rustcTree(name: String): Path = tmp.resolve(name).also { File("src/test/resources/rustc").copyRecursively(it.toFile()) }

    @Test
    fun `packages of a rustc tree`() {
        // Exactly two packages are expected, destructured in order.
        val (ir, main) = (fetch(rustcTree("a")) as RsResult.Ok).ok.packages
        assertEquals(listOf("rustc_type_ir", "rustc-main"), listOf(ir.name, main.name))
        assertTrue(listOf(ir, main).all { it.origin == PackageOrigin.RUSTC_PRIVATE && it.id.startsWith("(rustc_private) ") })
        assertEquals(listOf(ir.id), main.dependencies.map { it.id })
        // Only rustc_type_ir gets an out dir path, ending in out; rustc-main gets none.
        assertEquals(listOf(true, null), listOf(ir, main).map { it.outDirPath?.endsWith("out") })
    }

    @Test
    fun `fetch errors`() {
        val tree = rustcTree("b")
        // Each case removes one input: the rustc info, then its version, then the rustc tree
        // itself (the c folder holds only Cargo.lock), then a valid manifest.
        assertEquals(RsResult.Err(INVALID_RUST_INFO), fetch(tree, null))
        assertEquals(RsResult.Err(INVALID_RUST_VERSION), fetch(tree, RustcInfo(null, null)))
        assertEquals(RsResult.Err(RUST_DEV_COMPONENT_NOT_INSTALLED), fetch(tmp.resolve("c").write("Cargo.lock" to "")))
        // "[package" is an unclosed table header, so this manifest cannot be parsed and vendoring
        // fails.
        tree.write("compiler/rustc/Cargo.toml" to "[package")
        assertEquals(RsResult.Err(VENDORING_DEPS_FAILED), fetch(tree))
    }

    @Test
    fun `failed metadata is retried once with a clean vendor dir`() {
        // An unknown target makes the metadata step fail. The result is null, not an Err, and two
        // listener errors show that the step ran twice.
        assertNull(fetch(rustcTree("d"), targets = listOf("no-such-target")))
        assertEquals(2, errors.size)
    }
}

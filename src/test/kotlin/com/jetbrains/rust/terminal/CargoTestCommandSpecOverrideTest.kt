/*
 * Checks the completions that the terminal's cargo spec offers for the argument of its test
 * subcommand. Each test writes a small crate under the temp folder. complete opens that crate as a
 * project and refreshes its Cargo model. It then finds the single cargo spec among all providers,
 * takes its child named t, and runs the single generator of the first argument in a context with a
 * working directory and a typed prefix. Results are flattened to "name icon" strings, so a whole
 * list can be compared in one assertion.
 */
package com.jetbrains.rust.terminal

import com.intellij.openapi.project.ProjectManager
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.ixbetec.cargo.manifest
import org.ixbetec.cargo.project.model.cargoProjects
import org.ixbetec.cargo.write
import org.jetbrains.plugins.terminal.block.completion.spec.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CargoTestCommandSpecOverrideTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * runBlocking lets the suspend generator finish before the list is returned, and get on the
     * refresh future makes completion see the refreshed model.
     */
    private fun complete(dir: Path, prefix: String) = runBlocking {
        val project = ProjectManager.getInstance().openProject(tmp.resolve("crate"))
        project.cargoProjects.refreshAllProjects(true).get()
        val cargo = ShellCommandSpecsProvider.EP_NAME.extensionList.flatMap { it.getCommandSpecs() }.single { "cargo" in it.names }
        val context = ShellRuntimeContextImpl("$dir", prefix, project)
        val test = cargo.childCommands(context).single { "t" in it.names }
        test.arguments[0].generators.single().generate(context).map { "${it.name} ${it.icon}" }
    }

    @Test
    fun `cargo test completes the test paths whose segment starts with the prefix`() {
        tmp.write(
            "crate/Cargo.toml" to manifest("calc"),
            "crate/src/lib.rs" to "pub mod parser;\n#[test] fn lib_ok() {}",
            "crate/src/parser.rs" to "#[cfg(test)]\nmod tests {\n    #[test]\n    fn parse_int() {}\n    fn helper() {}\n}",
            "crate/tests/parsing.rs" to "#[test] fn parses() {}",
        )
        // lib_ok is left out because no segment of it starts with pa, and helper because it has no
        // test attribute. parses has no parsing:: prefix, since tests/parsing.rs is its own crate
        // root.
        assertEquals(listOf(
            "parser icons/nodes/module.svg",
            "parser::tests icons/nodes/module.svg",
            "parser::tests::parse_int icons/nodes/function.svg",
            "parses icons/nodes/function.svg",
        ), complete(tmp.resolve("crate/src"), "pa"))
        // From tmp, a folder above the crate, nothing is offered.
        assertEquals(listOf<String>(), complete(tmp, "pa"))
    }

    @Test
    fun `paths follow the module tree from each crate root, files outside it dropped`() {
        tmp.write(
            "crate/Cargo.toml" to manifest("calc"),
            "crate/src/main.rs" to "mod util;\nmod a { mod b { #[test] fn in_b() {} } }",
            "crate/src/util/mod.rs" to "mod deep;",
            "crate/src/util/deep.rs" to "#[test] fn in_deep() {}",
            "crate/src/stray.rs" to "#[test] fn stray() {}",
            "crate/tests/it.rs" to "mod b { #[test] fn in_it() {} }",
        )
        // With prefix b, names start at the matching segment, so a::b is shown as b. Functions get
        // function.svg and modules module.svg; here the two are told apart by the in_ prefix.
        assertEquals(listOf("b", "b::in_b", "b", "b::in_it").map { it + " icons/nodes/" + if ("in_" in it) "function.svg" else "module.svg" },
            complete(tmp.resolve("crate"), "b"))
        // An empty prefix gives full paths. util::deep is reached through util/mod.rs, and
        // stray.rs, which no mod declares, has no entry.
        assertEquals(listOf("a::b::in_b", "util::deep::in_deep", "b::in_it"),
            complete(tmp.resolve("crate"), "").filter { it.endsWith("function.svg") }.map { it.substringBefore(' ') })
    }
}

// `cargo test` completion in the terminal, sqlx query items.
package example

import com.jetbrains.rust.sql.SqlxItems
import kotlinx.coroutines.runBlocking
import org.ixbetec.cargo.project.model.cargoProjects
import org.ixbetec.cargo.project.workspace.PackageOrigin
import org.ixbetec.lang.core.psi.ext.RsNamedElement
import org.ixbetec.lang.core.resolve.KnownItems
import org.jetbrains.plugins.terminal.block.completion.spec.*

fun terminalComplete(a: List<String>) {
    // a[1] is the typed command, split on single spaces. Its last word is the prefix being
    // completed.
    val project = openCargoProject(a[0])
    val words = a[1].split(' ')
    // Takes the first spec from all providers whose names include the first word.
    var spec = ShellCommandSpecsProvider.EP_NAME.extensionList.flatMap { it.getCommandSpecs() }.first { words[0] in it.names }
    val context = ShellRuntimeContextImpl(a[0], words.last(), project)
    runBlocking {
        // Walks the subcommands for the middle words. For "cargo test pa" that is cargo, then its
        // test child, with "pa" as the prefix. A word with no match throws.
        for (w in words.subList(1, words.size - 1)) spec = spec.childCommands(context).first { w in it.names }
        // Only the generators of the first argument are run.
        spec.arguments.first().generators.flatMap { it.generate(context) }.forEach { println("${it.name}  [${it.icon}]  ${it.description}") }
    }
}

fun sqlxItems(dir: String) {
    val project = openCargoProject(dir)
    // Exactly one Cargo project must be loaded, and its workspace must not be null.
    val ws = project.cargoProjects.allProjects.single().workspace!!
    // KnownItems are built on the first workspace member package.
    val items = SqlxItems(KnownItems(project, ws, ws.packages.first { it.origin == PackageOrigin.WORKSPACE })).getQueryItems()
    items.forEach { println("${it::class.simpleName} ${(it as RsNamedElement).name}") }
}

// The host example: plays the IDE's part for each job of the plug-in's parts (see README.md).
package example

import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val rest = args.drop(1)
    when (args.firstOrNull()) {
        "cargo-args" -> cargoArgs(rest)
        "icons" -> icons()
        "popup-menu" -> popupMenu(rest)
        "rustc-private" -> rustcPrivate(rest)
        "rustup-watch" -> rustupWatch(rest)
        "debugger-range" -> debuggerRange(rest)
        "debugger-eval" -> debuggerEval(rest)
        else -> {
            System.err.println("usage: ./run JOB ARGS... (the jobs are listed in README.md)")
            exitProcess(2)
        }
    }
    exitProcess(0)
}

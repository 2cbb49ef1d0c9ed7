/*
 * Offers Rust test path completion after `cargo test` or `cargo t` in the terminal. The spec
 * attaches a generator to the first optional argument. That generator reads the test targets for
 * the current directory from TestTargetsCache inside a read action. It then splits each target's
 * `::`-separated path and offers suggestions that start at the first segment matching the typed
 * prefix.
 */
package com.jetbrains.rust.terminal

import com.intellij.openapi.application.readAction
import com.intellij.terminal.completion.spec.ShellCompletionSuggestion
import com.intellij.terminal.completion.spec.ShellRuntimeContext
import org.jetbrains.plugins.terminal.block.completion.spec.ShellCommandSpec
import org.jetbrains.plugins.terminal.block.completion.spec.ShellCompletionSuggestion
import org.jetbrains.plugins.terminal.block.completion.spec.ShellRuntimeDataGenerator
import org.ixbetec.RsBundle
import org.ixbetec.ide.icons.RsIcons

/**
 * Supports rust test targets completion for the `cargo test` command.
 */
internal val cargoOverrideSpec = ShellCommandSpec("cargo") {
    subcommands { _ ->
        subcommand("test", "t") {
            // The first positional argument is a test name filter filled in by the generator; the
            // second takes free-form arguments and offers no suggestions.
            argument {
                displayName(RsBundle.message("new.terminal.completion.test.testname"))
                suggestions(testTargetsGenerator)
                optional()
            }
            argument {
                displayName(RsBundle.message("new.terminal.completion.args"))
                optional()
            }
        }
    }
}

const val CARGO_TEST_GENERATOR_NAME: String = "cargoTestVariants"

private val testTargetsGenerator = ShellRuntimeDataGenerator(
    CARGO_TEST_GENERATOR_NAME,
    { _: ShellRuntimeContext ->
        return@ShellRuntimeDataGenerator null
    }
) { context ->
    return@ShellRuntimeDataGenerator buildList<ShellCompletionSuggestion> {
        val testTargetData = readAction { TestTargetsCache.getTestTargetsPaths(context) }
        for (targetData in testTargetData) {
            val paths = targetData.fullPath.split("::")
            // An empty prefix matches segment 0, so every target is offered from its root; -1
            // means no segment matches and this target adds no suggestions.
            val firstMatchingSegment = paths.indexOfFirst { it.startsWith(context.typedPrefix) } // first full path segment that matches completion
            if (firstMatchingSegment > -1) {
                // Adds one suggestion per end segment: for `tests::parse::works` and the prefix
                // `pa`, the first match is index 1, giving `parse` and `parse::works`.
                for (endSegment: Int in firstMatchingSegment..paths.lastIndex) {
                    val path = paths.subList(firstMatchingSegment, endSegment + 1).joinToString("::")
                    // The description lists in bold every cached target whose full path contains
                    // this candidate as a substring.
                    val tests = testTargetData.filter { it.fullPath.contains(path) }.joinToString(separator = "<br/>") {
                        "<b>${it.fullPath}</b>"
                    }
                    add(
                        ShellCompletionSuggestion(path) {
                            // A candidate that reaches the last segment names the test itself,
                            // while shorter candidates name modules.
                            icon(if (endSegment + 1 == paths.size) RsIcons.FUNCTION else RsIcons.MODULE)
                            description(RsBundle.message("new.terminal.completion.test.description", tests))
                        }
                    )
                }
            }
        }
    }
}

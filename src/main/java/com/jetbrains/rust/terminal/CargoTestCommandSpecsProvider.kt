package com.jetbrains.rust.terminal

import org.jetbrains.plugins.terminal.block.completion.spec.ShellCommandSpec
import org.jetbrains.plugins.terminal.block.completion.spec.ShellCommandSpecsProvider

/** Hands the terminal the `cargo` spec that completes test names after `cargo test`. */
internal class CargoTestCommandSpecsProvider : ShellCommandSpecsProvider {
    override fun getCommandSpecs(): List<ShellCommandSpec> = listOf(cargoOverrideSpec)
}

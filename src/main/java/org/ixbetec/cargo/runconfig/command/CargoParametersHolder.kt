package org.ixbetec.cargo.runconfig.command

import com.intellij.util.execution.ParametersListUtil

/**
 * Splits a raw Cargo command line into the command, an optional `+toolchain`, the command
 * parameters, and the parameters after the first `--`.
 */
class CargoParametersHolder(rawParameters: String) : ParametersHolder {
    private val _commandParameters: CommandParametersHolder
    private val _executableParameters: ExecutableParametersHolder

    val commandParameters: MutableParametersHolder get() = _commandParameters
    val executableParameters: ParametersHolder get() = _executableParameters

    val command: String?
    val toolchain: String?

    init {
        val parsed = parse(rawParameters)
        command = parsed.first
        toolchain = parsed.second
        // Only the first `--` splits the list; any later `--` stays among the executable
        // parameters.
        val (commandArgs, executableArgs) = splitOnDoubleDash(parsed.third)
        _commandParameters = CommandParametersHolder(commandArgs)
        _executableParameters = ExecutableParametersHolder(executableArgs)
    }

    override fun printParameters(): String {
        val builder = StringBuilder()

        toolchain?.let {
            builder.append("+$it")
        }
        command?.let {
            if (toolchain != null) builder.append(" ")
            builder.append(it)
        }
        val printedCommandParameters = commandParameters.printParameters()
        if (printedCommandParameters.isNotEmpty()) {
            builder.append(" ")
            builder.append(printedCommandParameters)
        }
        val printedExecutableParameters = executableParameters.printParameters()
        // The `--` is written only when something follows it, so a trailing bare `--` is dropped.
        if (printedExecutableParameters.isNotEmpty()) {
            builder.append(" -- ")
            builder.append(printedExecutableParameters)
        }

        return builder.toString()
    }

    /**
     * Unlike printParameters, this yields unquoted values, one element per token.
     */
    override fun getParameters(): List<String> = buildList {
        toolchain?.let {
            add("+$it")
        }
        command?.let {
            add(it)
        }
        addAll(commandParameters.parameters)
        val executableParameters = executableParameters.parameters
        if (executableParameters.isNotEmpty()) {
            add("--")
            addAll(executableParameters)
        }
    }

    companion object {
        /**
         * Parses a raw command string into its constituent parts.
         *
         * @param rawCommand The raw command string to parse.
         *
         * @return A Triple containing:
         * - command: The first argument not starting with `+` (e.g., `build`, `run`, `test`).
         * - toolchain: The first argument without its leading `+` if it starts with `+`, or `null` otherwise.
         * - additionalParameters: Remaining parts of the command, which can be parsed further.
         *
         * Examples:
         * - `"run"` -> `("run", null, [])`
         * - `"build -r"` -> `("build", null, ["-r"])`.
         * - `"+nightly test"` -> `("test", "nightly", [])`.
         *
         * @note This function does not attempt to fully parse or validate additional parameters.
         * The `additionalParameters` include everything after the command.
         */
        private fun parse(rawCommand: String): Triple<String?, String?, List<String>> {
            // Tokens keep their quotes here, single quotes included; the holders strip them later
            // with unquote.
            val args = ParametersListUtil.parse(rawCommand, true, true)
            val command = args.firstOrNull { !it.startsWith("+") }
            // A toolchain counts only in first position: `build +nightly` gives no toolchain and
            // leaves `+nightly` among the parameters.
            val toolchain = args.firstOrNull()?.let { if (it.startsWith("+")) it.removePrefix("+") else null }
            // With no command, indexOf(null) is -1, so only the leading `+toolchain` is dropped.
            val additionalParameters = args.drop(args.indexOf(command).coerceAtLeast(0) + 1)

            return Triple(command, toolchain, additionalParameters)
        }
    }
}

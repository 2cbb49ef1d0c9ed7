/*
 * Holds the arguments before `--` as an ordered list of entries. Each entry is an option name or a
 * leading bare word, with the values that follow it and the raw tokens it came from. Tokens are
 * grouped once, at construction. After that, every read and edit of the list runs under one lock.
 * Printing uses the raw tokens, while getParameters uses the unquoted names and values.
 */
package org.ixbetec.cargo.runconfig.command

/**
 * Stores parsed Cargo command parameters for efficient access.
 *
 * - **Unnamed parameters** (e.g., `run hello`) are grouped under the `run` key.
 * - **Named parameters** (e.g., `--release`) store their values in a list if present.
 *
 * Example:
 * - `test -p b --release hello` becomes:
 *   - `test -> []`
 *   - `-p -> [b]`
 *   - `--release -> [hello]`
 */

internal class CommandParametersHolder(
    parameters: List<String>
) : MutableParametersHolder {
    /**
     * Guards every read and write of the entry list; get copies the matches inside the lock and
     * flattens them outside it.
     */
    private val commandParametersLock = Any()
    private val parameters: MutableList<CommandParameterData> = parseParameters(parameters)

    override fun get(name: String): List<String>? {
        val paramsWithName = synchronized(commandParametersLock) {
            parameters.filter {
                it.parameterName == name
            }
        }

        // A name with no values, such as `--release`, gives an empty list; only an absent name
        // gives null.
        if (paramsWithName.isEmpty()) return null

        return paramsWithName.flatMap { it.parameterVals }
    }

    override fun remove(name: String) {
        synchronized(commandParametersLock) {
            parameters.removeIf {
                it.parameterName == name
            }
        }
    }

    override fun set(name: String, values: List<String>) {
        synchronized(commandParametersLock) {
            // Only the first entry with this name is replaced, so later duplicates stay and get
            // still merges their values.
            val idx = parameters.indexOfFirst { it.parameterName == name }

            if (idx != -1) {
                // The raw tokens are rebuilt from the name and the values, so printParameters
                // shows this entry unquoted from now on.
                parameters[idx] = CommandParameterData(name, values, listOf(name) + values)
            } else {
                parameters.add(CommandParameterData(name, values, listOf(name) + values))
            }
        }
    }

    override fun printParameters(): String {
        return synchronized(commandParametersLock) {
            parameters.joinToString(" ") {
                it.rawString.joinToString(" ")
            }
        }
    }

    override fun getParameters(): List<String> {
        return synchronized(commandParametersLock) {
            buildList {
                parameters.forEach {
                    add(it.parameterName)
                    addAll(it.parameterVals)
                }
            }
        }
    }

    private data class CommandParameterData(
        val parameterName: String,
        val parameterVals: List<String>,
        val rawString: List<String>
    )

    companion object {
        private fun parseParameters(commandParameters: List<String>): MutableList<CommandParameterData> {
            val result = mutableListOf<CommandParameterData>()

            for (rawArg in commandParameters) {
                val unquoted = rawArg.unquote()

                // Each dash token starts a new entry, so `'--jobs=4'` becomes name `--jobs` with
                // value `4`, while its raw token keeps the quotes.
                if (unquoted.startsWith('-')) {
                    val (argName, maybeValue) = splitParameter(unquoted)
                    result.add(CommandParameterData(argName, listOfNotNull(maybeValue), listOf(rawArg)))
                } else {
                    // A bare word becomes a value of the latest entry, as in `-p b` giving `-p ->
                    // [b]`; if it comes first, it becomes a name with no values.
                    val last = result.lastOrNull()
                    if (last != null) {
                        result[result.lastIndex] =
                            CommandParameterData(
                                last.parameterName,
                                last.parameterVals + unquoted,
                                last.rawString + rawArg
                            )
                    } else {
                        result.add(CommandParameterData(unquoted, emptyList(), listOf(rawArg)))
                    }
                }
            }

            return result
        }
    }
}

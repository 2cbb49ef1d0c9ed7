package org.ixbetec.cargo.runconfig.command

/**
 * Stores parameters for a Cargo process.
 *
 * @param parameters The list of command parameters to store.
 */
internal class ExecutableParametersHolder(private val parameters: List<String>) : ParametersHolder {
    /**
     * Unquoted once at construction. printParameters shows the raw quoted tokens, and
     * getParameters shows these.
     */
    private val unquotedParameters = parameters.map { it.unquote() }

    override fun printParameters(): String = parameters.joinToString(" ")

    override fun getParameters(): List<String> = unquotedParameters
}

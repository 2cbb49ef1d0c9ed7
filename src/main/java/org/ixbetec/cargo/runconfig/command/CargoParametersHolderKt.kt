/*
 * Splits arguments at the first `--`, splits options at the first `=`, and strips one pair of
 * matching quotes from an argument and from an option's value.
 */
@file:JvmName("CargoParametersHolderKt")

package org.ixbetec.cargo.runconfig.command

fun splitOnDoubleDash(parameters: List<String>): Pair<List<String>, List<String>> {
    val idx = parameters.indexOf("--")
    if (idx == -1) return parameters to emptyList()
    return parameters.take(idx) to parameters.drop(idx + 1)
}

private fun String.trimParam(): String {
    return if (this.startsWith('"')) {
        this.removeSurrounding("\"")
    } else {
        this.removeSurrounding("\'")
    }
}

internal fun splitParameter(rawArg: String): Pair<String, String?> {
    // With limit = 2, later `=` signs stay in the value, so `--a=b=c` gives (`--a`, `b=c`), and an
    // argument with no `=` gives a null value.
    val split = rawArg.split('=', limit = 2)
    return split[0] to split.getOrNull(1)
}

internal fun String.unquote(): String {
    if (length < 2) return this
    val current =
        if (this[0] == '\"' || this[0] == '\'') {
            this.trimParam()
        } else this

    return if (current.startsWith('-')) {
        val (key, value) = splitParameter(current)
        if (value == null) key else "$key=${value.trimParam()}"
    } else current
}

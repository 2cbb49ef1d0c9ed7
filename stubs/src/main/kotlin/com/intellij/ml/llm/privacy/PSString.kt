// Stand-in for the host LLM plug-in's PSString: text checked as safe to send to a model.
package com.intellij.ml.llm.privacy

class PSString(val text: String) {
    operator fun plus(other: PSString): PSString = PSString(text + other.text)

    fun format(vararg args: PSString): PSString = PSString(text.format(*args.map { it.text }.toTypedArray()))

    override fun toString(): String = text
}

// Stand-in for the host's HighlightDisplayLevel: the level an inspection is declared at.
package com.intellij.codeHighlighting

class HighlightDisplayLevel private constructor(val name: String) {
    companion object {
        @JvmField
        val ERROR = HighlightDisplayLevel("ERROR")
    }
}

// Stand-in for the host's HighlightSeverity (ordered by value) and ProblemGroup.
package com.intellij.lang.annotation

class HighlightSeverity(val name: String, val myVal: Int) : Comparable<HighlightSeverity> {
    override fun compareTo(other: HighlightSeverity): Int = myVal.compareTo(other.myVal)
    override fun toString(): String = name

    companion object {
        @JvmField val WEAK_WARNING = HighlightSeverity("WEAK_WARNING", 200)
        @JvmField val WARNING = HighlightSeverity("WARNING", 300)
        @JvmField val ERROR = HighlightSeverity("ERROR", 400)
    }
}

interface ProblemGroup {
    fun getProblemName(): String?
}

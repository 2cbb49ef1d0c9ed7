package org.ixbetec.lang.utils

import com.intellij.lang.annotation.ProblemGroup

/** The problem group of a Rust highlight: the places it points at, and whether the external linter found it. */
class RsProblemGroup(val secondarySpots: SecondarySpot?, val isFromExternalLinter: Boolean) : ProblemGroup {
    override fun getProblemName(): String? = secondarySpots?.errorCode
}

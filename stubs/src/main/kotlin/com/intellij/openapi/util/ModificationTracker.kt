// Stand-in for the host's ModificationTracker: a count that grows with each change of what it tracks.
package com.intellij.openapi.util

fun interface ModificationTracker {
    fun getModificationCount(): Long
}

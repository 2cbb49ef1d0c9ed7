// Stand-in for the host's PlatformUtils: which product runs; the example host is none of the named ones.
package com.intellij.util

object PlatformUtils {
    @JvmStatic
    fun isRustRover(): Boolean = false
}

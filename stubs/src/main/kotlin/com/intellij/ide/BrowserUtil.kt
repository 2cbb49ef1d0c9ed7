// Stand-in for the host's BrowserUtil: there is no browser; the address asked for is printed and kept.
package com.intellij.ide

object BrowserUtil {
    val browsed: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    @JvmStatic
    fun browse(url: String) {
        browsed.add(url)
        println("browser opened: $url")
    }
}

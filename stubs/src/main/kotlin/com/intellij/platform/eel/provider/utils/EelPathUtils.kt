// Stand-in for the host's EelPathUtils: file operations on the machine of a path.
package com.intellij.platform.eel.provider.utils

import com.intellij.util.io.delete
import java.nio.file.Path

object EelPathUtils {
    @JvmStatic
    fun deleteRecursively(path: Path) = path.delete(true)
}

// Stand-in for the host's java.nio path helpers: recursive delete and copy.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.exists

fun Path.delete(recursively: Boolean = true) {
    if (!recursively || !Files.isDirectory(this) || Files.isSymbolicLink(this)) {
        Files.deleteIfExists(this)
        return
    }
    Files.walk(this).use { s -> s.sorted(Comparator.reverseOrder()).forEach { Files.delete(it) } }
}

fun Path.copyRecursively(target: Path) {
    Files.walk(this).use { s ->
        s.forEach { from ->
            val to = target.resolve(relativize(from).toString())
            if (Files.isDirectory(from)) Files.createDirectories(to)
            else if (!to.exists()) Files.copy(from, to, StandardCopyOption.COPY_ATTRIBUTES)
        }
    }
}

// Stand-in for the host's IconManager: loads an icon's resource through the given class loader.
package com.intellij.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class IconManager {
    fun loadRasterizedIcon(path: String, classLoader: ClassLoader, cacheKey: Int, flags: Int): Icon {
        val bytes = classLoader.getResourceAsStream(path)?.use { it.readBytes() } ?: error("Icon not found: $path")
        return ResourceIcon(path, bytes.size)
    }

    /** An icon loaded from [path]; the host draws nothing here. */
    class ResourceIcon(val path: String, val size: Int) : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth(): Int = 16
        override fun getIconHeight(): Int = 16
        override fun toString(): String = path
    }

    companion object {
        private val instance = IconManager()

        @JvmStatic
        fun getInstance(): IconManager = instance
    }
}

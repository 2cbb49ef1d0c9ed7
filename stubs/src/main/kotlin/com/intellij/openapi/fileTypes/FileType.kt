// Stand-in for the host's FileType, LanguageFileType and FileTypeRegistry (file types from plugin.xml).
package com.intellij.openapi.fileTypes

import com.intellij.ide.plugins.PluginXml
import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile

interface FileType {
    val name: String
}

abstract class LanguageFileType(val language: Language) : FileType

class FileTypeRegistry {
    /** The `fileType` of plugin.xml whose `extensions` name the file's extension. */
    private val byExtension: Map<String, FileType> by lazy {
        PluginXml.extensions("com.intellij.fileType").flatMap { el ->
            val type = PluginXml.instantiate(el.getAttribute("implementationClass")) as FileType
            el.getAttribute("extensions").split(';').map { it to type }
        }.toMap()
    }

    fun getFileTypeByFile(file: VirtualFile): FileType? = byExtension[file.extension]

    companion object {
        private val instance = FileTypeRegistry()

        @JvmStatic
        fun getInstance(): FileTypeRegistry = instance
    }
}

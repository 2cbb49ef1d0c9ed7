// Stand-in for the host's FileDocumentManager: one document a file, saved back to disk on request.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    fun getDocument(file: VirtualFile): Document? =
        if (file.isDirectory) null else documents.computeIfAbsent(file) { Document(String(it.contentsToByteArray())) }

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    private val savedStamps = ConcurrentHashMap<Document, Long>()

    /** Writes the documents changed since they were loaded or saved. */
    fun saveAllDocuments() = documents.forEach { (file, document) ->
        val stamp = document.modificationStamp
        if ((savedStamps.put(document, stamp) ?: 0L) != stamp) Files.writeString(file.toNioPath(), document.text)
    }

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance(): FileDocumentManager = instance
    }
}

// Stand-in for the host's PsiManager, PsiFileFactory and PsiDocumentManager: files parsed through the parser definitions of plugin.xml.
package com.intellij.psi

import com.intellij.lang.LanguageParserDefinitions
import com.intellij.lang.PsiBuilder
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.source.PsiFileImpl
import java.util.concurrent.ConcurrentHashMap

class PsiManager(val project: Project) {
    private val files = ConcurrentHashMap<VirtualFile, Pair<Long, PsiFile>>()

    /** The file's tree, parsed again when its document changed since the last call. */
    fun findFile(file: VirtualFile): PsiFile? {
        val type = FileTypeRegistry.getInstance().getFileTypeByFile(file) as? LanguageFileType ?: return null
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
        synchronized(files) {
            val stamp = document.modificationStamp
            // Unlike the host, which keeps one PsiFile per file and reparses it when the document
            // is committed, a new modification stamp here builds a whole new tree and invalidates
            // the old file with every element and pointer into it.
            files[file]?.let { (parsedAt, psi) ->
                if (parsedAt == stamp) return psi
                (psi as PsiFileImpl).isValid = false
            }
            val psi = parse(FileViewProvider(this, file, document.text, type)) ?: return null
            files[file] = stamp to psi
            return psi
        }
    }

    /**
     * This checks only whether the path starts with the project's base path, unlike the host,
     * which asks the project's file index.
     */
    fun isInProject(element: PsiElement): Boolean =
        project.basePath != null && element.containingFile.virtualFile?.path?.startsWith(project.basePath) == true

    internal fun parse(viewProvider: FileViewProvider): PsiFile? {
        val definition = LanguageParserDefinitions.forLanguage(viewProvider.fileType.language) ?: return null
        val file = definition.createFile(viewProvider) as PsiFileImpl
        definition.createParser(project).parse(definition.getFileNodeType(), PsiBuilder(definition, viewProvider.text, file))
        return file
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
    }
}

class PsiFileFactory(private val project: Project) {
    fun createFileFromText(fileType: LanguageFileType, text: CharSequence): PsiFile =
        PsiManager.getInstance(project).let { it.parse(FileViewProvider(it, null, text, fileType)) } ?: error("No parser for ${fileType.name}")

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiFileFactory = project.getService(PsiFileFactory::class.java)
    }
}

class PsiDocumentManager(private val project: Project) {
    fun getPsiFile(document: Document): PsiFile? =
        FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

    fun getDocument(file: PsiFile): Document? = file.virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
    }
}

// J11: enclosures and quotes of completion suggestions.
package example

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rust.inline.completion.RsEnclosuresSupporter
import com.jetbrains.rust.inline.completion.RsStringLiteralSupporter
import org.ixbetec.openapiext.toPsiFile
import java.nio.file.Path

fun lexemes(text: String) = RsEnclosuresSupporter.lexer.tokenize(text).forEach { println("${it.offset} ${it.kind} ${it.text}") }

fun quote(file: String, offset: Int) {
    val path = Path.of(file).toAbsolutePath()
    val project = ProjectManager.getInstance().openProject(path.parent)
    val element = LocalFileSystem.getInstance().findFileByNioFile(path)!!.toPsiFile(project)!!.findElementAt(offset)!!
    val quote = RsStringLiteralSupporter.takeIf { it.isStringElement(element) && !it.isComment(element) }?.getQuote(element, offset)
    println("${element.node.elementType} ${element.textRange}: ${quote?.text ?: "no quote"}")
}

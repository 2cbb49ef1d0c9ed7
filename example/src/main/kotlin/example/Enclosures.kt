// Enclosures and quotes of completion suggestions.
package example

import org.ixbetec.openapiext.toPsiFile

/**
 * Prints the offset, kind and text of each token that the first kit's enclosures lexer finds in
 * text.
 */
fun lexemes(text: String) = languageKit.enclosures.lexer.tokenize(text).forEach { println("${it.offset} ${it.kind} ${it.text}") }

fun quote(file: String, offset: Int) {
    val editor = openEditor(file)
    // Falls back to the element just before offset, which covers an offset at the end of a token.
    // If neither exists, it throws.
    val element = editor.virtualFile!!.toPsiFile(editor.project!!)!!.let { it.findElementAt(offset) ?: it.findElementAt(offset - 1)!! }
    // Comments and elements that are not strings give no quote.
    val quote = languageKit.stringLiteralSupporter.takeIf { it.isStringElement(element) && !it.isComment(element) }?.getQuote(element, offset)
    println("${element.node.elementType} ${element.textRange}: ${quote?.text ?: "no quote"}")
}

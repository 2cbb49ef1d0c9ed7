// Stand-in for the host LLM plug-in's inline code completion: the language support, its process and the request it builds.
package com.intellij.ml.llm.completion.inline

import com.intellij.ide.plugins.PluginXml
import com.intellij.lang.Language
import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

class InlineCodeCompletionContext(val project: Project, val editor: Editor, val offset: Int)

interface InlineCompletionLanguageSupport {
    suspend fun tryCreateCompletionProcess(context: InlineCodeCompletionContext): InlineCodeCompletionProcess?
    val isExperimental: Boolean

    companion object {
        fun forLanguage(language: Language): InlineCompletionLanguageSupport? = languageExtension("inlineCompletionLanguageSupport", language)
    }
}

interface InlineCodeCompletionProcess {
    suspend fun buildContextAndInstructions(tokenizer: Tokenizer): InlineCodeCompletionProcessBase.CompletionRequestForCaching?
    fun createProcessor(): InlineCodeCompletionResponseProcessor
}

abstract class InlineCodeCompletionProcessBase(val context: InlineCodeCompletionContext) : InlineCodeCompletionProcess {
    class CompletionRequestForCaching(val request: CompletionRequest)
}

interface InlineCodeCompletionResponseProcessor {
    fun processResponse(response: String): String?
}

class CompletionRequest(val declarations: PSString, val context: PSString, val prompt: PSString, val instructions: PSString)

internal fun <T> languageExtension(tag: String, language: Language): T? =
    PluginXml.extensions("com.intellij.ml.llm.$tag").firstOrNull { it.getAttribute("language") == language.id }
        ?.let { @Suppress("UNCHECKED_CAST") (PluginXml.instantiate(it.getAttribute("implementationClass")) as T) }

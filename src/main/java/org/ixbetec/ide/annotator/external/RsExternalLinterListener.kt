package org.ixbetec.ide.annotator.external

import com.intellij.openapi.editor.Editor
import com.intellij.util.messages.Topic

/** Told when a run of the external linter has highlighted the document of an editor. */
fun interface RsExternalLinterListener {
    fun externalLinterRunCompleted(editor: Editor)

    companion object {
        @JvmField
        val TOPIC: Topic<RsExternalLinterListener> = Topic("external linter runs", RsExternalLinterListener::class.java)
    }
}

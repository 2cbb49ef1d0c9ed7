/*
 * Problem group for external linter annotations that reports no problem name.
 */
package org.ixbetec.ide.annotator.external

import com.intellij.lang.annotation.ProblemGroup

private object RsExternalLinterProblemGroup : ProblemGroup {
    override fun getProblemName(): String? = null
}

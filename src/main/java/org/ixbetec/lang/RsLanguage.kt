/*
 * The Rust language, known to the platform by the ID `Rust`.
 */
package org.ixbetec.lang

import com.intellij.lang.Language

object RsLanguage : Language("Rust")

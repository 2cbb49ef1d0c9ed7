/*
 * The file type for Rust source, tied to RsLanguage and named Rust.
 */
package org.ixbetec.lang

import com.intellij.openapi.fileTypes.LanguageFileType

object RsFileType : LanguageFileType(RsLanguage) {
    override val name: String = "Rust"
}

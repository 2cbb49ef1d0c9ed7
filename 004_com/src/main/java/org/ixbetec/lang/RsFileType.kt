package org.ixbetec.lang

import com.intellij.openapi.fileTypes.LanguageFileType

/** The file type of `*.rs` files. */
object RsFileType : LanguageFileType(RsLanguage) {
    override val name: String = "Rust"
    override val defaultExtension: String = "rs"
}

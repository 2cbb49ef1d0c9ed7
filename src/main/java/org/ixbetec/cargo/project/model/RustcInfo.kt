package org.ixbetec.cargo.project.model

import org.ixbetec.cargo.toolchain.impl.RustcVersion

/** What is known of the compiler: its [version], and the rustup toolchain in use for the project, if any. */
data class RustcInfo(val version: RustcVersion?, val rustupActiveToolchain: String?)

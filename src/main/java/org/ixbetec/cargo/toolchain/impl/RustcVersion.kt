/*
 * Wraps the semantic version that rustc reports as its release.
 */
package org.ixbetec.cargo.toolchain.impl

import com.intellij.util.text.SemVer

data class RustcVersion(val semver: SemVer)

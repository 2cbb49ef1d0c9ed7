package org.ixbetec.cargo.util

import com.intellij.util.text.SemVer

/** Parses a version such as `1.72.0-beta`; throws on text that is not a semantic version. */
fun String.parseSemVer(): SemVer = checkNotNull(SemVer.parseFromText(this)) { "Invalid version value: $this" }

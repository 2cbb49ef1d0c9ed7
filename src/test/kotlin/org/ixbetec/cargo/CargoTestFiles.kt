/*
 * Test helpers for building crate layouts on disk. write creates every file with its parent
 * folders and returns the same folder, so calls can be chained. manifest renders a minimal package
 * section.
 */
package org.ixbetec.cargo

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/** Writes each (relative path, text) under this folder. */
fun Path.write(vararg files: Pair<String, String>): Path = apply {
    for ((path, text) in files) resolve(path).also { it.parent.createDirectories() }.writeText(text)
}

/**
 * more is added after the version line's newline, so extra tables start on a line of their own.
 */
fun manifest(name: String, more: String = "", version: String = "0.1.0") = "[package]\nname = \"$name\"\nversion = \"$version\"\n$more"

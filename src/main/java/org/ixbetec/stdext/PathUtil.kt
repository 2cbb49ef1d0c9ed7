/*
 * Converts a string to a Path with Path.of.
 */
package org.ixbetec.stdext

import java.nio.file.Path

fun String.toPath(): Path = Path.of(this)

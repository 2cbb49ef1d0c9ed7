package org.ixbetec.openapiext

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

val VirtualFile.pathAsPath: Path get() = toNioPath()

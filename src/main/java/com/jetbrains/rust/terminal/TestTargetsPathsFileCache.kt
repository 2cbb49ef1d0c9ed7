package com.jetbrains.rust.terminal

import org.ixbetec.lang.core.psi.RsFile
import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.crateModules
import org.ixbetec.lang.core.psi.ext.itemsAndMacros
import org.ixbetec.lang.core.psi.hasOuterAttr

/** The test functions of one file. */
internal class TestTargetsPathsFileCache(val paths: List<TestTargetData>) {
    companion object {
        /**
         * The `#[test]` functions of [rsFile] and of the inline modules in it, each with the file's module path,
         * the inline modules and its name; none when the file is in no crate's module tree.
         */
        fun new(rsFile: RsFile): TestTargetsPathsFileCache {
            val root = rsFile.crateRoot ?: return TestTargetsPathsFileCache(emptyList())
            val paths = crateModules(root).filter { it.mod.containingFile == rsFile }.flatMap { module ->
                module.mod.itemsAndMacros.filter { it is RsFunction && it.hasOuterAttr("test") }
                    .map { TestTargetData((module.path + (it as RsFunction).name).joinToString("::")) }
            }
            return TestTargetsPathsFileCache(paths)
        }
    }
}

/*
 * Uses reflection to load every static Icon field of RustroverCommonIcons and of all its nested
 * classes, recursing through nesting levels. It expects 87 non-null icons, and checks that RsIcons
 * reuses two of them as the same instances.
 */
package org.ixbetec.ide.icons

import com.intellij.rustrover.common.icons.RustroverCommonIcons
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.lang.reflect.Modifier
import javax.swing.Icon

class RsIconsTest {
    @Test
    fun `every icon of the holder and its nested sets loads`() {
        // get(null) reads a static field, and the nested classes' lists are appended after the
        // class's own.
        fun icons(cls: Class<*>): List<Any?> =
            cls.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == Icon::class.java }.map { it.get(null) } +
                cls.declaredClasses.flatMap(::icons)
        assertEquals(87, icons(RustroverCommonIcons::class.java).filterNotNull().size)
        assertSame(RustroverCommonIcons.Nodes.Function, RsIcons.FUNCTION)
        assertSame(RustroverCommonIcons.Nodes.Module, RsIcons.MODULE)
    }
}

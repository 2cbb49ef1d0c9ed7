/*
 * Checks that bundle messages fill in their arguments, both through the message helper and through
 * getMessage on INSTANCE.
 */
package org.ixbetec

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RsBundleTest {
    @Test
    fun `messages are formatted with their arguments`() {
        assertEquals("Runs <b>a::b</b>", RsBundle.message("new.terminal.completion.test.description", "<b>a::b</b>"))
        assertEquals("Rust", RsBundle.INSTANCE.getMessage("rust"))
    }
}

/*
 * Specifies how CargoParametersHolder splits a cargo command line. The parts are an optional
 * leading +toolchain, the command, options keyed by name with their values, and everything after
 * the first -- as executable parameters. The tests also check that printParameters reproduces the
 * input, quotes included, so a printed line parses back to the same parts. They check how set and
 * remove change options in place, too.
 */
package org.ixbetec.cargo.runconfig.command

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CargoParametersHolderTest {
    @Test
    fun `splits a command line into its parts`() {
        val holder = CargoParametersHolder("+nightly test -p foo --release -- --nocapture")
        assertEquals("test", holder.command)
        assertEquals("nightly", holder.toolchain)
        assertEquals(listOf("foo"), holder.commandParameters.get("-p"))
        // A flag without a value maps to an empty list. null is reserved for names that are
        // absent, as the remove test shows.
        assertEquals(emptyList<String>(), holder.commandParameters.get("--release"))
        assertEquals(listOf("--nocapture"), holder.executableParameters.parameters)
        assertEquals("+nightly test -p foo --release -- --nocapture", holder.printParameters())
        assertEquals(listOf("+nightly", "test", "-p", "foo", "--release", "--", "--nocapture"), holder.parameters)
        // Round trip: parsing the printed line keeps the toolchain.
        assertEquals("nightly", CargoParametersHolder(holder.printParameters()).toolchain)
    }

    @Test
    fun `quotes are kept when printed and stripped in values`() {
        val holder = CargoParametersHolder("run --features 'a b' \"--out=c d\" -- 'x y'")
        // Printing keeps the quotes as typed, while values come out unquoted; a quoted "--out=c d"
        // is still split at the equals sign.
        assertEquals("run --features 'a b' \"--out=c d\" -- 'x y'", holder.printParameters())
        assertEquals(listOf("a b"), holder.commandParameters.get("--features"))
        assertEquals(listOf("c d"), holder.commandParameters.get("--out"))
        assertEquals(listOf("x y"), holder.executableParameters.parameters)
    }

    @Test
    fun `equals values, repeated names, set and remove`() {
        val holder = CargoParametersHolder("build --cfg=a=b -p x -p y --cfg=c")
        assertEquals(listOf("a=b", "c"), holder.commandParameters.get("--cfg"))
        assertEquals(listOf("x", "y"), holder.commandParameters.get("-p"))
        // set overwrites existing occurrences in order. With one new value for two -p entries,
        // only the first changes, giving z, y.
        holder.commandParameters.set("-p", listOf("z"))
        assertEquals(listOf("z", "y"), holder.commandParameters.get("-p"))
        holder.commandParameters.remove("--cfg")
        assertNull(holder.commandParameters.get("--cfg"))
        // remove drops the --cfg=a=b and --cfg=c occurrences alike.
        assertEquals("build -p z -p y", holder.printParameters())
        // A name that is not present is appended at the end, with its value as a separate token.
        holder.commandParameters.set("--jobs", listOf("2"))
        assertEquals(listOf("build", "-p", "z", "-p", "y", "--jobs", "2"), holder.parameters)
    }

    @Test
    fun `only the first double dash splits`() {
        val holder = CargoParametersHolder("test -- a -- b --")
        // Later -- tokens pass through as ordinary executable parameters.
        assertEquals(listOf("a", "--", "b", "--"), holder.executableParameters.parameters)
        // A trailing -- with nothing after it is not printed.
        assertEquals("test", CargoParametersHolder("test --").printParameters())
    }

    @Test
    fun `a toolchain counts only in first position`() {
        val holder = CargoParametersHolder("build +nightly")
        // +nightly after the command is kept as an ordinary parameter.
        assertNull(holder.toolchain)
        assertEquals(listOf("build", "+nightly"), holder.parameters)
    }
}

/*
 * Drives RsEvaluator on a small Rust function. The tests check which offsets get an expression
 * range, how an expression becomes a MIR payload, and what happens when lowering or LLDB
 * evaluation fails. evaluate writes main.rs, opens its folder as a project, builds a frame, and
 * returns the value text the driver gives back. Usage events are cleared first, so a test sees
 * only the events of one run. Tests switch two registry keys, native fallback and MIR evaluation,
 * and both are set back to true after each test.
 */
package org.ixbetec.debugger.lang

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrStackFrame
import com.jetbrains.cidr.execution.debugger.backend.DebuggerEvaluationException
import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver
import java.nio.file.Files
import java.nio.file.Path
import org.ixbetec.debugger.statistics.RsDebuggerUsageCollector
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class RsEvaluatorTest {
    private val text = "fn area(width: u32, height: u32) -> u32 {\n    let scale = 2;\n    width * height * scale\n}\n"
    private val fallback = Registry.get("org.ixbetec.debugger.lang.fallback.to.native.evaluation")
    private val mir = Registry.get("org.ixbetec.debugger.lang.evaluate.with.mir")

    @TempDir
    lateinit var dir: Path

    @AfterEach
    fun restore() {
        fallback.setValue(true)
        mir.setValue(true)
    }

    /**
     * Tests pass a driver built with an exception to make LLDB fail; the default driver is built
     * with no argument.
     */
    private fun evaluate(expr: String, driver: LLDBDriver = LLDBDriver(), positioned: Boolean = true): String {
        RsDebuggerUsageCollector.logged.clear()
        val file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("main.rs"), text))!!
        val frame = CidrStackFrame(CidrDebugProcess(ProjectManager.getInstance().openProject(dir)), LLThread(1), LLFrame(0))
        // The position is in the function body, at the width * line; passing positioned as false
        // leaves it null.
        val position = XSourcePosition(file, text.indexOf("width *")).takeIf { positioned }
        return RsEvaluator(frame).doEvaluate(driver, position, XExpression(expr)).value.value
    }

    @Test
    fun `range of a variable and its evaluation through MIR`() {
        val file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("main.rs"), text))!!
        val project = ProjectManager.getInstance().openProject(dir)
        val evaluator = RsEvaluator(CidrStackFrame(CidrDebugProcess(project), LLThread(1), LLFrame(0)))
        val document = FileDocumentManager.getInstance().getDocument(file)!!
        val scale = text.lastIndexOf("scale")
        // scale + 2 falls inside the last scale, and the range covers its five characters. Offsets
        // on the function name or on a type give null.
        assertEquals(scale to scale + 5, evaluator.getExpressionRangeAtOffset(project, document, scale + 2, false)!!.let { it.startOffset to it.endOffset })
        assertNull(evaluator.getExpressionRangeAtOffset(project, document, text.indexOf("area"), false))
        assertNull(evaluator.getExpressionRangeAtOffset(project, document, text.indexOf("u32"), false))

        // The payload holds only what the expression uses: width is argument local 1, the literal
        // 1 becomes a scalar, and the sum is stored in return local 0.
        assertEquals("RustMir\$" + """{"Functions":[{"LocalDecls":[{"Name":"u32"},{"Name":"u32"}],"Args":[{"LocalIndex":1}],""" +
            """"Blocks":[{"Statements":[{"Place":{"Projections":[],"LocalIndex":0},"RValue":{"BinaryOp":{"Op":"Plus",""" +
            """"Left":{"Projections":[],"LocalIndex":1},"Right":{"Scalar":1}}}}],"Terminator":"Return"}],"ReturnLocalIndex":0}],""" +
            """"Args":[{"Name":"width"}]}""", evaluate("(width + 1)"))
    }

    @Test
    fun `each MIR failure is reported, then evaluated natively`() {
        // Each case fails at a different stage. With the fallback on, the expression text is
        // returned unchanged from native evaluation, and the matching failure event is logged.
        for ((expr, event) in listOf(
            "nope + 1" to "thir_error=true",
            "width.pow(2)" to "thir_incomplete=true",
            "width ^ 1" to "mir_transform_error=UnsupportedOperator",
            "width = 5" to "mir_verification_error=SideEffects",
            "width" to "context_retrieval_error=NoPosition",
        )) {
            // Only the bare width case drops the position, which produces the no-position failure.
            assertEquals(expr, evaluate(expr, positioned = expr != "width"))
            assertTrue("mir.evaluation.failed $event" in RsDebuggerUsageCollector.logged, expr)
        }
    }

    @Test
    fun `without the fallback a failure is thrown, with the reason LLDB gave`() {
        fallback.setValue(false)
        // With the fallback off, the MIR failure is thrown, and its message starts with
        // error=MirBuildingError.
        assertTrue(assertThrows<DebuggerEvaluationException> { evaluate("width.pow(2)") }.message!!.startsWith("error=MirBuildingError"))
        // The thrown message ends with LLDB's text minus the error: prefix, followed by the
        // reason. DivisionByZero is recognised; any other name gives Unknown.
        for ((message, reason) in listOf("error: DivisionByZero: attempt to divide by zero" to "DivisionByZero", "error: Odd: x" to "Unknown")) {
            val thrown = assertThrows<DebuggerEvaluationException> { evaluate("width / 0", LLDBDriver(DebuggerEvaluationException(message, null))) }
            assertTrue(thrown.message!!.endsWith("${message.removePrefix("error: ")}, reason=$reason)"), thrown.message)
        }
        fallback.setValue(true)
        // With the fallback back on, LLDB's own message surfaces unchanged.
        assertEquals("error: Odd: x", assertThrows<DebuggerEvaluationException> { evaluate("width", LLDBDriver(DebuggerEvaluationException("error: Odd: x", null))) }.message)
    }

    @Test
    fun `MIR payloads and native evaluation send the text as it is`() {
        // Text that already starts with RustMir$ is sent as is, and with the MIR key off so is
        // ordinary Rust.
        assertEquals("RustMir\$x", evaluate("RustMir\$x"))
        mir.setValue(false)
        assertEquals("width + 1", evaluate("width + 1"))
    }
}

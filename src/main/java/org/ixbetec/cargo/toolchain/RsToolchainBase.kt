package org.ixbetec.cargo.toolchain

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.progress.ProcessCanceledException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.concurrent.thread
import org.ixbetec.openapiext.RsProcessExecutionException
import org.ixbetec.stdext.RsResult

/** A Rust toolchain: the folder ([location]) that holds `cargo`, `rustc` and, with rustup, `rustup`. */
class RsToolchainBase(val location: Path) {

    fun looksLikeValidToolchain(): Boolean = hasExecutable("cargo") && hasExecutable("rustc")

    fun hasExecutable(toolName: String): Boolean = Files.isExecutable(location.resolve(toolName))

    /**
     * Runs [toolName] of this toolchain in [workingDirectory] and reports its output to [listener] line by
     * line. Any exit code gives the output; a process ended by a signal gives ProcessAborted.
     */
    fun execute(
        toolName: String,
        workingDirectory: Path?,
        args: List<String>,
        environment: EnvironmentVariablesData = EnvironmentVariablesData.DEFAULT,
        listener: ProcessListener? = null
    ): RsResult<ProcessOutput, RsProcessExecutionException> {
        val commandLine = listOf(location.resolve(toolName).toString()) + args
        val builder = ProcessBuilder(commandLine).directory(workingDirectory?.toFile())
        if (!environment.isPassParentEnvs) builder.environment().clear()
        builder.environment().putAll(environment.envs)
        val process = try {
            builder.start()
        } catch (e: IOException) {
            return RsResult.Err(RsProcessExecutionException.Start("${commandLine.joinToString(" ")}: ${e.message}"))
        }
        process.outputStream.close()
        listener?.startNotified(ProcessEvent(commandLine.joinToString(" ")))
        fun read(stream: InputStream, text: StringBuilder, type: com.intellij.openapi.util.Key<String>) =
            stream.bufferedReader().forEachLine { line ->
                text.appendLine(line)
                listener?.onTextAvailable(ProcessEvent(line + "\n"), type)
            }
        val stderr = StringBuilder()
        val stdout = StringBuilder()
        val errReader = thread { read(process.errorStream, stderr, ProcessOutputTypes.STDERR) }
        val exitCode = try {
            read(process.inputStream, stdout, ProcessOutputTypes.STDOUT)
            errReader.join()
            process.waitFor()
        } catch (e: InterruptedException) {
            process.destroyForcibly()
            throw ProcessCanceledException()
        }
        listener?.processTerminated(ProcessEvent(null, exitCode))
        val output = ProcessOutput(stdout.toString(), stderr.toString(), exitCode)
        // On Unix a process ended by signal N exits with 128 + N
        return if (exitCode > 128) RsResult.Err(RsProcessExecutionException.ProcessAborted(output)) else RsResult.Ok(output)
    }

    companion object {
        /** The folders searched for tools: those of PATH, then `~/.cargo/bin`. */
        fun searchPath(): Sequence<Path> =
            System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }.asSequence()
                .map { Paths.get(it) } + Paths.get(System.getProperty("user.home"), ".cargo", "bin")

        /** The first folder of [searchPath] that holds both `cargo` and `rustc`. */
        fun suggest(projectDir: Path?): RsToolchainBase? =
            searchPath().map { RsToolchainBase(it) }.firstOrNull { it.looksLikeValidToolchain() }
    }
}

/*
 * Tests the process and file helpers of the system package. It covers runProcess on a command list
 * or shell string, ExternalCommand, ReadBuffer reading a stream after its process ends, OS-aware
 * scripts, project root lookup, path and resource helpers, and ping. Most runs pass
 * PrintPolicy.SUPPRESS and check the returned ShellCommandResult.
 */
package system

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import system.FileTools.copyResource
import system.FileTools.join
import system.OSTools.chmod
import system.OSTools.writeScriptOSAware

class ShellTest {
    @Test
    fun `commands give stdout and stderr apart, and a failure can throw with both`() {
        val seen = mutableListOf<String>()
        // The empty echo keeps its line in outputLines, but the LineProcessor sees only the
        // non-empty stdout lines. Stderr goes to errorLines only.
        val result = listOf("bash", "-c", "echo out1; echo err >&2; echo; echo out2; exit 3").runProcess(
            printPolicy = PrintPolicy.SUPPRESS,
            lineProcessor = object : LineProcessor { override fun process(s: String) { seen += s } })
        assertEquals(3, result.exitValue)
        assertEquals(listOf("out1", "", "out2"), result.outputLines)
        assertEquals(listOf("err"), result.errorLines)
        assertEquals(listOf("out1", "out2"), seen)
        // runShellToString returns stdout alone, without the trailing newline; the stderr text is
        // not part of it.
        assertEquals("hi", "echo hi; echo no >&2".runShellToString(printPolicy = PrintPolicy.SUPPRESS))

        // With crashIfFail, a non-zero exit throws CommandException. It carries the exit value,
        // and its message ends with both streams.
        val e = assertThrows<CommandException> {
            "echo out; echo err >&2; exit 2".runProcess(printPolicy = PrintPolicy.SUPPRESS, crashIfFail = true)
        }
        assertEquals(2, e.exitValue)
        assertTrue(e.message!!.endsWith("Exit Code= 2\nSTDOUT=\nout\nSTDERR=\nerr\n"), e.message)
        // When there are no stderr lines, the message has no STDERR section.
        assertTrue(!CommandException(ShellCommandResult(1, listOf(StdStream.OUT to "o"))).message!!.contains("STDERR"))

        // The fixed arguments come first, so both calls run "echo -n" with the given words. Echo
        // joins them with spaces and adds no newline.
        val echo = ExternalCommand(arrayOf("echo", "-n"), defaultPrintPolicy = PrintPolicy.SUPPRESS)
        assertEquals("a b", echo.runToString(arrayOf("a", "b")))
        assertEquals(listOf("x"), echo.runToLines("x"))
        // "false" exits non-zero, and defaultCrashIfFail makes run throw.
        assertThrows<CommandException> { ExternalCommand(arrayOf("false"), defaultCrashIfFail = true).run(listOf()) }
    }

    @Test
    fun `output written as the process ends is still read`() {
        // the process writes its last line and ends at the first liveness check
        var ended = false
        // available() reports 0 until isAlive has been called, so the line can be read only once
        // the process already looks dead.
        val out = object : InputStream() {
            val data = "last\n".byteInputStream()
            override fun available() = if (ended) data.available() else 0
            override fun read() = data.read()
            override fun read(b: ByteArray, off: Int, len: Int) = data.read(b, off, len)
        }
        val process = object : Process() {
            override fun isAlive(): Boolean { ended = true; return false }
            override fun getInputStream() = out
            override fun getOutputStream() = OutputStream.nullOutputStream()
            override fun getErrorStream() = InputStream.nullInputStream()
            override fun waitFor() = 0
            override fun exitValue() = 0
            override fun destroy() {}
        }
        val lines = mutableListOf<Pair<StdStream, String>>()
        // read is called until it returns false; by then the final line must have been collected.
        val buffer = ReadBuffer(StdStream.OUT, process, out, PrintPolicy.SUPPRESS, LineProcessor.silent)
        while (buffer.read(lines)) Unit
        assertEquals(listOf(StdStream.OUT to "last"), lines)
    }

    @Test
    fun `a script written for this OS runs from its folder`() {
        val dir = Files.createTempDirectory("scripts").toFile()
        // The "\$" keeps "$1" literal in the script, so the script prints its first argument.
        File(dir, "hello.sh").apply { writeScriptOSAware("echo hello \$1") }.chmod(755)
        // With local = true and dir as working directory, the bare name "hello.sh" is run from
        // dir.
        val hello = ExternalCommand(arrayOf("hello.sh"), PrintPolicy.SUPPRESS, local = true, defaultWorkingDir = dir)
        assertEquals(listOf("hello you"), hello.runToLines("you"))
        // A shell string becomes a bash -c command list.
        assertEquals(listOf("bash", "-c", "echo x"), OSTools.createCommand("echo x"))

        // The .gitignore file marks dir as the project root, which projectRoot finds from a/b two
        // levels below.
        File(dir, ".gitignore").createNewFile()
        assertEquals(dir, OSTools.projectRoot(File(dir, "a/b").apply { mkdirs() }))
    }

    @Test
    fun `files and resources resolve`() {
        assertEquals(File(FileTools.cwd, "x"), FileTools.absoluteDir("x"))
        // An absolute path ignores the base, and join restarts at an absolute segment.
        assertEquals(File("/abs"), FileTools.realPath("/base", "/abs"))
        assertEquals(File("/base/a/b"), File("/base").join("a", "b"))
        assertEquals(File("/abs/b"), File("/base").join("/abs", "b"))
        // readResource falls back to the next name when the first is missing. Given only a missing
        // name, it throws IllegalArgumentException.
        assertTrue(FileTools.readResource("/missing.json", "/logger-cli-config.json").contains("\"logger-level\""))
        assertThrows<IllegalArgumentException> { FileTools.readResource("/missing.json") }
        assertTrue(FileTools.resourceAsFile("/logger-cli-config.json").isFile)
        // The target's "sub" folder does not exist yet. The lambda rewrites the resource text
        // before it is written.
        val copy = File(Files.createTempDirectory("copy").toFile(), "sub/cfg.json").copyResource("/logger-cli-config.json") { it.replace("TOGGLE", "FLAG") }
        assertTrue(copy.readText().contains("\"FLAG\"") && !copy.readText().contains("TOGGLE"))
    }

    @Test
    fun `localhost answers ping`() {
        // assumeTrue skips the test instead of failing it when no ping command exists.
        assumeTrue("command -v ping".runProcess(printPolicy = PrintPolicy.SUPPRESS).exitValue == 0, "no ping command")
        assertTrue(OSTools.ping("localhost"))
    }
}

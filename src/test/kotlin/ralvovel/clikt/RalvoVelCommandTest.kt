/*
 * Runs RalvoVelCommand subclasses through callMain with the console captured. It checks the logger
 * options, exit status, help and version output, and progress indication. Working reports one step
 * and shuts its builder down. Failing throws an SdspFailException with number 7. CompanionTool is
 * a command declared as a companion object. Runs with --bogus check how an unknown option is
 * reported.
 */
package ralvovel.clikt

import java.nio.file.Files
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import progress.model.EchoProgressRegistry
import progress.model.ProgressDuration
import ralvovel.ErrorCode
import ralvovel.RalvoVelFactory
import ralvovel.captureOut
import ralvovel.runJava

class RalvoVelCommandTest {
    /**
     * The version given here, "1.2.3", is what --version must print.
     */
    private class Working : RalvoVelCommand("work", "1.2.3") {
        override fun runWithLoggerBuilder(logBuilder: RalvoVelFactory.LogBuilder) {
            logBuilder.ralvoVelProgressNotifier("step", ProgressDuration.SHORT).notifyProgress(1, 2)
            logBuilder.shutdown()
        }
    }

    private class Failing : RalvoVelCommand("fail") {
        override fun runWithLoggerBuilder(logBuilder: RalvoVelFactory.LogBuilder) {
            // The number 7 must become the exit status, and "BOOM" the code in the logged error
            // line.
            ErrorCode.of(7, "BOOM") fail "broke down"
        }
    }

    private class CompanionTool {
        companion object : RalvoVelCommand("tool") {
            override fun runWithLoggerBuilder(logBuilder: RalvoVelFactory.LogBuilder) {}
        }
    }

    @Test
    fun `the example takes the logger options`() {
        val file = Files.createTempFile("example", ".log")
        // Assigned inside the captureOut lambda, so it is declared outside and read after capture
        // ends.
        var status = -1
        captureOut {
            // The example is expected to log DEBUG, INFO and WARN lines as JSON into the given
            // file. Each line carries the context "ctx" and the component name "mylogger" with the
            // suffix "-x".
            status = RalvoVelCommandExample().callMain(listOf("--logger-format", "json", "--logger-level", "debug",
                "--logger-context", "ctx", "--logger-component-suffix", "-x", "--logger-file", file.toString()))
        }
        assertEquals(0, status)
        val docs = Files.readAllLines(file).map { JSONObject(it) }
        assertEquals(listOf("DEBUG", "INFO", "WARN"), docs.map { it.getString("log.level") })
        assertTrue(docs.all { it.getString("context") == "ctx" && it.getString("component.name") == "mylogger-x" })

        val help = captureOut { assertEquals(0, RalvoVelCommandExample().callMain(listOf("--help"))) }
        assertTrue(help.startsWith("Usage: ralvo-vel-command-example") && help.contains("--logger-level"), help)
        val version = captureOut { assertEquals(0, Working().callMain(listOf("--version"))) }
        assertEquals("1.2.3", version.trim())

        // The unknown option runs in a separate JVM through the example's main. The test expects
        // exit status 1 and the SLCE code on standard output.
        val child = runJava("ralvovel.clikt.RalvoVelCommandExampleKt", "--bogus")
        assertEquals(1, child.exitValue)
        assertTrue(child.outputText.contains("CODE: [SLCE]"), child.allText)
    }

    @Test
    fun `progress indication draws with the command's viewer unless the level is above INFO`() {
        // At the default level the bar is painted with the "⟨" of the pretty view. At WARN nothing
        // is drawn, because the level is above INFO.
        val bar = captureOut { assertEquals(0, Working().callMain(listOf("--progress-indication"))) }
        assertTrue(bar.contains("⟨") && bar.contains("step"), bar)
        val quiet = captureOut { assertEquals(0, Working().callMain(listOf("--progress-indication", "--logger-level", "WARN"))) }
        assertFalse(quiet.contains("⟨"), quiet)
        // After these runs, the loggerBuilder held by RalvoVelCommand's companion has an
        // EchoProgressRegistry.
        assertTrue(RalvoVelCommand.loggerBuilder.registry is EchoProgressRegistry)
    }

    @Test
    fun `a failure in the command is logged with its code and sets the exit status`() {
        var status = -1
        val out = captureOut { status = Failing().callMain(listOf("--logger-format", "TEXT")) }
        assertEquals(7, status)
        assertTrue(out.trim().endsWith("ERROR: CODE: [BOOM] broke down"), out)

        // A log file in a directory that does not exist makes logger setup fail: the exit status
        // is 1 and the SLCE message names the path.
        val badFile = captureOut { status = Working().callMain(listOf("--logger-file", "/missing-dir/x.log")) }
        assertEquals(1, status)
        assertTrue(badFile.contains("CODE: [SLCE] Error initializing logger: /missing-dir/x.log"), badFile)
        // a command declared as a companion object logs under its enclosing class
        val companion = captureOut { assertEquals(1, CompanionTool.callMain(listOf("--bogus"))) }
        // The first output line is parsed as JSON. Its log.logger is the enclosing class's name,
        // not the companion's.
        assertEquals(CompanionTool::class.java.name, JSONObject(companion.lines().first()).getString("log.logger"))
    }
}

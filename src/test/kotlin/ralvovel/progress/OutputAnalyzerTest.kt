/*
 * Checks the output analyzer a parent builder hands to runProcess as a LineProcessor. It reads
 * each line of a child's TEXT or JSON log and turns progress lines into progress of a source
 * registered in the parent. Other lines are either echoed or taken by an OutputAnalyzerFilter.
 * follow starts TestSupport's main in a child JVM, then asserts on what the parent printed and on
 * its registry.
 */
package ralvovel.progress

import message.Message
import message.Severity
import org.apache.logging.log4j.Level
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import progress.model.ProgressDuration
import ralvovel.LoggerFormat
import ralvovel.RalvoVelFactory.Companion.subprocessLogBuilder
import ralvovel.captureOut
import ralvovel.runJava

class OutputAnalyzerTest {
    private fun follow(format: LoggerFormat) {
        val collected = mutableListOf<Message>()
        // Takes only messages with code COL and records them; returning true for these keeps them
        // from being echoed.
        val filter = object : OutputAnalyzerFilter {
            override fun collectIfNeeded(original: String, format: LoggerFormat, msg: Message) =
                (msg.code == "COL").also { if (it) collected += msg }
        }
        // lateinit because it is assigned inside the captureOut lambda and read after it.
        lateinit var parent: ralvovel.RalvoVelFactory.LogBuilder
        val out = captureOut {
            parent = subprocessLogBuilder("parent", Level.INFO, formatInJson = format == LoggerFormat.JSON, profilerOn = false)
            // format.name is "TEXT" or "JSON", which is the argument TestSupport's main reads to
            // choose its log format.
            val result = runJava("ralvovel.TestSupportKt", format.name, lineProcessor = parent.getOutputAnalyzer("child", ProgressDuration.SHORT, filter))
            assertEquals(0, result.exitValue, result.allText)
        }
        // The parent holds a single source registered under "child", which the child's
        // progressFinished has marked finished.
        val parentSource = parent.registry.activeSources().single()
        assertEquals("child", (parentSource.first as ralvovel.RalvoVelId).componentName)
        assertTrue(parentSource.second.finished(), out)
        // The child's 1 of 4 arrives as step.current 250 of 1000 under the parent's context. The
        // wildcards allow the quotes and separators of either format between key and value.
        assertTrue(out.contains(Regex("""context.?.?.?parent.*step.current.?.?.?250""")), out)
        assertTrue(out.contains("CODE: [TAE] Subcomponent Ended: kid.worker"), out)
        assertTrue(out.contains("error line"), out)
        // The child's DEBUG line is not shown at the parent's INFO level, and the collected COL
        // line is not echoed.
        assertFalse(out.contains("debug line"), out)
        assertFalse(out.contains("collected line"), out)
        assertEquals(listOf(Severity.WARN to "COL"), collected.map { it.severity to it.code })
        assertTrue(collected.single().text.endsWith("collected line"))
        // A child line with no level is reported under code URCI with its text, and no LE logger
        // error appears.
        assertTrue(out.contains("CODE: [URCI] no level here"), out)
        assertFalse(out.contains("LE]"), out)
    }

    @Test
    fun `a parent follows a child's TEXT output`() = follow(LoggerFormat.TEXT)

    @Test
    fun `a parent follows a child's JSON output and reads other lines as text`() {
        follow(LoggerFormat.JSON)
        val out = captureOut {
            val analyzer = subprocessLogBuilder("parent", Level.INFO, formatInJson = true, profilerOn = false)
                .getOutputAnalyzer("child", ProgressDuration.SHORT)
            // A TEXT line among JSON passes through unchanged on a line of its own.
            analyzer.process("2024-01-01 00:00:00.000 INFO : text among json")
            // An unknown level value is reported as "NOPE is not a Level". A JSON object with no
            // log.level key is reported under URCI with its escaped text.
            analyzer.process("""{"log.level":"NOPE","message":"x"}""")
            analyzer.process("""{"message":"no level key"}""")
        }
        assertTrue(out.contains("\n2024-01-01 00:00:00.000 INFO : text among json\n"), out)
        assertTrue(out.contains("NOPE is not a Level"), out)
        assertTrue(out.contains("CODE: [URCI] {\\\"message\\\":\\\"no level key\\\"}"), out)
    }

    @Test
    fun `a malformed progress line is reported as a logger error`() {
        val out = captureOut {
            subprocessLogBuilder("parent", Level.INFO, profilerOn = false).getOutputAnalyzer("child", ProgressDuration.SHORT)
                .process("2024-01-01 00:00:00.000 INFO : ==> context=c;bare")
        }
        assertTrue(out.contains("ERROR: CODE: [LE] java.lang.IndexOutOfBoundsException"), out)
    }
}

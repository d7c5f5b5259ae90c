/*
 * Tests MeasureTime, which reads a TEXT or JSON log and writes a CSV beside it. Each row holds a
 * name and its elapsed milliseconds, one for each finished progress step and each ended interval.
 * writeLog produces such a log by pointing a subprocess builder at a file.
 */
package system

import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.nio.file.Files
import org.apache.logging.log4j.Level
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import progress.model.ProgressDuration
import ralvovel.RalvoVelFactory.Companion.subprocessLogBuilder
import ralvovel.runJava

class MeasureTimeTest {
    private fun writeLog(json: Boolean): File {
        val log = Files.createTempFile("run", ".log").toFile()
        val builder = subprocessLogBuilder("ctx", Level.INFO, formatInJson = json, profilerOn = false)
        val stream = PrintStream(FileOutputStream(log), true)
        builder.setOutputStream(stream)
        val logger = builder.ralvoVel("comp")
        logger.info("starting")
        // The expected rows are ctx.step, ctx.comp.load and ctx.comp.2. The "open" step never
        // finishes and gives no row. endInterval(2) has no matching start, yet its end still
        // counts.
        val step = builder.ralvoVelProgressNotifier("step", ProgressDuration.SHORT)
        val open = builder.ralvoVelProgressNotifier("open", ProgressDuration.SHORT)
        logger.startInterval("load")
        step.notifyProgress(1, 2)
        open.notifyProgress(1, 2)
        step.progressFinished()
        logger.endInterval("load")
        logger.endInterval(2)
        // The stream is closed so the whole log is on disk before main reads it.
        stream.close()
        return log
    }

    @Test
    fun `MeasureTime lists finished steps and ended subcomponents of TEXT and JSON logs`() {
        for (json in listOf(false, true)) {
            val log = writeLog(json)
            // main writes the CSV to the log's path plus ".csv", one "name, ms" row per line.
            main(arrayOf(log.path))
            val rows = File(log.path + ".csv").readLines().map { it.split(", ") }
            assertEquals(listOf("ctx.step", "ctx.comp.load", "ctx.comp.2"), rows.map { it[0] }, "json=$json")
            val ms = rows.map { it[1].toLong() }
            // Elapsed times must be non-negative and in ascending order.
            assertTrue(ms.all { it >= 0 } && ms == ms.sorted(), "$ms")
        }
    }

    @Test
    fun `rows are ordered by time and a repeated name keeps its first time`() {
        // Times count from the first line's timestamp: c.early at 1 s gives 1000 and c.late at 2.5
        // s gives 2500. The second c.early at 3 s is dropped, the OTHER code and the line with no
        // timestamp are ignored, and rows are sorted by time rather than by their order in the
        // log.
        val log = listOf(
            "2024-01-01 10:00:00.000 INFO : start",
            "2024-01-01 10:00:02.500 INFO : CODE: [TAE] Subcomponent Ended: c.late",
            "2024-01-01 10:00:01.000 INFO : CODE: [TAE] Subcomponent Ended: c.early",
            "2024-01-01 10:00:03.000 INFO : CODE: [TAE] Subcomponent Ended: c.early",
            "2024-01-01 10:00:04.000 INFO : CODE: [OTHER] Subcomponent Ended: c.other",
            "not a log line",
        ).joinToString("\n")
        assertEquals("c.early, 1000\nc.late, 2500", MeasureTime.analyzeLog(log))
    }

    @Test
    fun `MeasureTime with no argument prints its usage and fails`() {
        // Without a log path, MeasureTime exits non-zero and prints only its usage line.
        val result = runJava("system.MeasureTimeKt")
        assertNotEquals(0, result.exitValue)
        assertEquals("Usage: MeasureTime <path/to/logfile>", result.outputText)
    }
}

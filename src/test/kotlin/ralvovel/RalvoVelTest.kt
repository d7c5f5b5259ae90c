/*
 * Exercises RalvoVel loggers made by the builder factories. It covers which severities a level
 * lets through, the TEXT and JSON line layouts, the file appender, message codes rerouted to other
 * severities, secret sanitizing in JSON, interval messages and the check on component names. Most
 * tests send a logger's output to a buffer through lines and parse each line back, with textLine
 * for TEXT and JSONObject for JSON.
 */
package ralvovel

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import logging.TimeAction
import message.DebugMessage
import message.ErrorMessage
import message.InfoMessage
import message.WarnMessage
import org.apache.logging.log4j.Level
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import ralvovel.RalvoVelFactory.Companion.progressBarLogBuilder
import ralvovel.RalvoVelFactory.Companion.subprocessLogBuilder

class RalvoVelTest {
    /**
     * Matches a whole TEXT line: a timestamp with milliseconds, the level followed by optional
     * padding, then ": " and the message. Group 1 is the level and group 2 the message.
     */
    private val textLine = Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} (\w+) *: (.*)""")

    /**
     * Makes a logger for component "comp" and redirects it to an autoflushing buffer before block
     * runs. It returns only the non-empty lines, so the empty string left after the final newline
     * is not counted.
     */
    private fun lines(builder: RalvoVelFactory.LogBuilder, block: (RalvoVel) -> Unit): List<String> {
        val buffer = ByteArrayOutputStream()
        val logger = builder.ralvoVel("comp")
        logger.setOutputStream(PrintStream(buffer, true))
        block(logger)
        return buffer.toString().lines().filter { it.isNotEmpty() }
    }

    @Test
    fun `logs each severity the level allows, in TEXT and JSON, to the console and a file`() {
        val text = lines(subprocessLogBuilder("ctx", Level.INFO, profilerOn = false)) {
            // At INFO, trace and debug are dropped. The error text is split at its line breaks:
            // the blank line disappears, the tab shows as four spaces and the trailing \r is
            // removed. Each remaining line is logged at ERROR with its own code prefix.
            it.trace("t"); it.debug("d"); it.info("i"); it.warn("W1", "w"); it.error("E1") { "first\n\n\tsecond\r" }
        }
        assertEquals(
            listOf("INFO" to "i", "WARN" to "CODE: [W1] w", "ERROR" to "CODE: [E1] first", "ERROR" to "CODE: [E1]     second"),
            text.map { textLine.matchEntire(it)!!.destructured.let { (level, rest) -> level to rest } })

        // At TRACE the trace call passes too, and each JSON line parses as its own object.
        val json = lines(subprocessLogBuilder("ctx", Level.TRACE, formatInJson = true, profilerOn = false)) {
            it.trace("t"); it.warn("W1", "w")
        }.map { JSONObject(it) }
        assertEquals(listOf("TRACE", "WARN"), json.map { it.getString("log.level") })
        with(json[1]) {
            assertEquals("CODE: [W1] w", getString("message"))
            assertEquals("W1", getString("message.code"))
            assertEquals("ctx", getString("context"))
            assertEquals("comp", getString("component.name"))
            assertEquals("1.2.0", getString("ecs.version"))
            assertTrue(has("@timestamp") && has("process.thread.name") && has("log.logger"))
        }
        // message.code is present only on lines that carry a code.
        assertTrue(!json[0].has("message.code"))

        val file = Files.createTempFile("ralvovel", ".log").toFile()
        // With the level at ERROR the warning is dropped, so the file must hold exactly the one
        // error line. captureOut keeps the console copy out of the test output.
        val builder = progressBarLogBuilder("ctx", Level.ERROR, progressIndication = false, profilerOn = false, loggerFilePath = file.path)
        captureOut { builder.ralvoVel("comp").apply { warn("W", "hidden"); error("E", "kept") } }
        // The file is read only after closeLogger, since the assertions need its complete content.
        builder.closeLogger()
        assertTrue(file.readText().trim().endsWith("ERROR: CODE: [E] kept"))
        assertEquals(1, file.readLines().size)
    }

    @Test
    fun `coded messages print at their own or their rerouted severity`() {
        // Entries have the form CODE=LEVEL and are separated by ";". Per the rerouteMap check,
        // only I1=ERROR and E1=WARN are kept: "bad" has no "=", "=INFO" has an empty code and
        // "NOPE" is no level.
        val builder = subprocessLogBuilder("ctx", Level.WARN, msgCodesSetLevel = "I1=ERROR;bad;=INFO;E2=NOPE;E1=WARN", profilerOn = false)
        // The builder is at WARN. I1 is raised from INFO to ERROR and prints, while I2 stays INFO
        // and is filtered. E1 is lowered to WARN and still passes, E2 keeps ERROR, and D1 is
        // filtered. Rerouting goes by code whatever the message's own severity, so info("I1", …)
        // and a WarnMessage with E1 follow it too.
        val out = lines(builder) {
            it.message(InfoMessage("I1", "raised"))
            it.message(InfoMessage("I2", "filtered"))
            it.message(ErrorMessage(ErrorCode.of(2, "E1"), "lowered"))
            it.message(ErrorMessage(ErrorCode.of(2, "E2"), "as is"))
            it.message(DebugMessage("D1", "filtered"))
            it.info("I1", "raised too")
            it.message(WarnMessage("E1", "same severity"))
        }.map { textLine.matchEntire(it)!!.groupValues.let { g -> g[1] + " " + g[2] } }
        assertEquals(listOf(
            "ERROR CODE: [I1] raised", "WARN CODE: [E1] lowered", "ERROR CODE: [E2] as is",
            "ERROR CODE: [I1] raised too", "WARN CODE: [E1] same severity"), out)
        assertEquals(mapOf("I1" to message.Severity.ERROR, "E1" to message.Severity.WARN), builder.rerouteMap)
    }

    @Test
    fun `JSON messages replace sanitized secrets by their names`() {
        // In JSON, the secret "hunter2" is replaced by "$" plus its name. The TEXT builder below,
        // with the same sanitizer, prints the message unchanged.
        val builder = subprocessLogBuilder("ctx", Level.INFO, formatInJson = true, sanitizer = mapOf("hunter2" to "PASSWORD"), profilerOn = false)
        val doc = JSONObject(lines(builder) { it.info("login with hunter2 done") }.single())
        assertEquals("login with \$PASSWORD done", doc.getString("message"))
        val text = lines(subprocessLogBuilder("ctx", Level.INFO, sanitizer = mapOf("hunter2" to "PASSWORD"), profilerOn = false)) { it.info("hunter2") }
        assertTrue(text.single().endsWith(": hunter2"))
    }

    @Test
    fun `intervals log their start and end with codes and labels`() {
        // Each interval message is a TimeAction whose label is the context, the component name
        // with its suffix, and the interval's name or count, as in "ctx.comp-x.load".
        val out = lines(subprocessLogBuilder("ctx", Level.INFO, componentSuffix = "-x", profilerOn = false)) {
            it.startInterval("load"); it.endInterval("load"); it.startInterval(3); it.endInterval(3)
        }.map { textLine.matchEntire(it)!!.groupValues[2] }
        assertEquals(listOf(
            "CODE: [${TimeAction.Started.code}] Subcomponent Started: ctx.comp-x.load",
            "CODE: [${TimeAction.Ended.code}] Subcomponent Ended: ctx.comp-x.load",
            "CODE: [${TimeAction.Started.code}] Subcomponent Started: ctx.comp-x.3",
            "CODE: [${TimeAction.Ended.code}] Subcomponent Ended: ctx.comp-x.3"), out)
        // Interval messages are INFO, so a builder at WARN writes nothing.
        assertTrue(lines(subprocessLogBuilder("ctx", Level.WARN, profilerOn = false)) { it.startInterval("quiet") }.isEmpty())
    }

    @Test
    fun `component names must be qualifiers`() {
        // A name with a space and an empty type fail together with LoggerError, and the message
        // quotes both values.
        val e = assertThrows<SdspFailException> { subprocessLogBuilder("ctx", Level.INFO, profilerOn = false).ralvoVel("no spaces", "") }
        assertEquals(ErrorCode.LoggerError, e.errorCode)
        assertTrue(e.message!!.contains("componentName 'no spaces'") && e.message!!.contains("componentType ''"))
    }
}

/*
 * Tests ralvoVelProgressNotifier and the registry behind it. It covers how steps are scaled to
 * 1000 and weighted by duration, and how finished and terminated sources are kept or removed. It
 * also checks the "==>" lines a subprocess echoes in TEXT and JSON, the check on progress going
 * backwards, and when a main process echoes at all.
 */
package ralvovel.progress

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.apache.logging.log4j.Level
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import progress.model.EchoProgressRegistry
import progress.model.ProgressDuration
import progress.model.ProgressStep
import ralvovel.ErrorCode
import ralvovel.RalvoVelFactory.Companion.progressBarLogBuilder
import ralvovel.RalvoVelFactory.Companion.subprocessLogBuilder
import ralvovel.RalvoVelId
import ralvovel.SdspFailException

class ProgressNotifierTest {
    @Test
    fun `notifiers feed the registry and a subprocess echoes their progress`() {
        val builder = subprocessLogBuilder("ctx", Level.INFO, profilerOn = false)
        val buffer = ByteArrayOutputStream()
        builder.setOutputStream(PrintStream(buffer, true))
        // Without a type, a's type is its name; b is given type "kind" and LONG duration.
        val a = builder.ralvoVelProgressNotifier("a", ProgressDuration.SHORT)
        val b = builder.ralvoVelProgressNotifier("b", "kind", ProgressDuration.LONG)
        // 5 of 10 is scaled to 500 of 1000, and ProgressStep(1, 10) to 100 of 1000.
        a.notifyProgress(5, 10)
        b.notifyProgress(ProgressStep(1, 10))
        // 500 of 1000 weighted 3 plus 100 of 1000 weighted 30
        assertEquals(ProgressStep(500 * 3 + 100 * 30, 1000 * 33), builder.registry.accumulatedProgress())
        // Finishing keeps a registered at 1000 of 1000 and marks it finished. Terminating removes
        // b entirely, so only a's 1000 × 3 of 1000 × 3 remains.
        a.progressFinished()
        assertTrue(builder.registry.activeSources().single { it.first == a.ralvoVelId }.second.finished())
        b.progressTerminated()
        assertFalse(builder.registry.isRegistered(b.ralvoVelId))
        assertEquals(ProgressStep(3000, 3000), builder.registry.accumulatedProgress())
        // b was registered later, but once it is removed the latest active source falls back to a.
        assertEquals(a.ralvoVelId, builder.registry.latestActiveSource().first)

        // Each line is cut after the first ": ", dropping timestamp and level. Registering echoes
        // a *duration* line, and each progress call a *progress* line with scaled steps. Finishing
        // a echoes 1000 of 1000, and terminating b adds no line.
        val echoed = buffer.toString().lines().filter { it.isNotEmpty() }.map { it.substringAfter(": ") }
        assertEquals(listOf(
            "CODE: [*duration*] ==> context=ctx;component.name=a;component.type=a;duration=SHORT",
            "CODE: [*duration*] ==> context=ctx;component.name=b;component.type=kind;duration=LONG",
            "CODE: [*progress*] ==> context=ctx;component.name=a;component.type=a;step.current=500;step.total=1000",
            "CODE: [*progress*] ==> context=ctx;component.name=b;component.type=kind;step.current=100;step.total=1000",
            "CODE: [*progress*] ==> context=ctx;component.name=a;component.type=a;step.current=1000;step.total=1000"), echoed)

        val json = subprocessLogBuilder("ctx", Level.INFO, formatInJson = true, profilerOn = false)
        // The same buffer is reset and reused, so it holds only the JSON builder's output.
        json.setOutputStream(PrintStream(buffer.apply { reset() }, true))
        json.ralvoVelProgressNotifier("c", ProgressDuration.INSTANT).notifyProgress(1, 4)
        // Registering and one step give exactly two JSON lines, and the step values come back as
        // strings.
        val (duration, progress) = buffer.toString().trim().lines().map { JSONObject(it) }
        assertEquals("INSTANT", duration.getString("duration"))
        assertEquals("*duration*", duration.getString("message.code"))
        assertEquals("250", progress.getString("step.current"))
        assertEquals("1000", progress.getString("step.total"))
        assertEquals("*progress*", progress.getString("message.code"))
    }

    @Test
    fun `progress may go back unless the builder breaks on non-monotonic progression`() {
        // Level.OFF silences the echoed lines; only the progression check matters here.
        val lenient = subprocessLogBuilder("ctx", Level.OFF, profilerOn = false).ralvoVelProgressNotifier("a", ProgressDuration.SHORT)
        lenient.notifyProgress(5, 10)
        lenient.notifyProgress(3, 10)

        val strict = subprocessLogBuilder("ctx", Level.OFF, breakOnNonMonotonicProgression = true, profilerOn = false)
            .ralvoVelProgressNotifier("a", ProgressDuration.SHORT)
        // 5 of 10 and 1 of 2 both scale to 500, so an equal step is accepted. 3 of 10 scales to
        // 300, below 500, and throws LoggerError.
        strict.notifyProgress(5, 10)
        strict.notifyProgress(1, 2)
        val e = assertThrows<SdspFailException> { strict.notifyProgress(3, 10) }
        assertEquals(ErrorCode.LoggerError, e.errorCode)
    }

    @Test
    fun `the latest source falls back to one still registered`() {
        val registry = EchoProgressRegistry()
        val (a, b) = listOf("a", "b").map { RalvoVelId("ctx", it, it) }
        // An empty registry has no latest source and fails.
        assertThrows<SdspFailException> { registry.latestActiveSource() }
        registry.registerProgress(a, ProgressDuration.SHORT)
        registry.registerProgress(b, ProgressDuration.SHORT)
        registry.progressRemoved(b)
        assertEquals(a, registry.latestActiveSource().first)
        registry.progressRemoved(a)
        assertFalse(registry.hasAnySources())
        // With no sources left, the accumulated progress is 0 of 0 rather than a division by zero.
        assertEquals(ProgressStep(0, 0), registry.accumulatedProgress())
    }

    @Test
    fun `a main process echoes progress only in JSON with indication on`() {
        // A main-process builder in TEXT with progress indication off writes nothing for a
        // notifier.
        val text = progressBarLogBuilder("ctx", Level.INFO, progressIndication = false, profilerOn = false)
        val buffer = ByteArrayOutputStream()
        text.setOutputStream(PrintStream(buffer, true))
        text.ralvoVelProgressNotifier("a", ProgressDuration.SHORT).notifyProgress(1, 2)
        assertEquals("", buffer.toString())
        // In JSON, with indication left at its default, the registry echoes, and registering plus
        // one step give exactly two lines.
        val json = progressBarLogBuilder("ctx", Level.INFO, formatInJson = true, profilerOn = false)
        assertTrue(json.registry is EchoProgressRegistry)
        json.setOutputStream(PrintStream(buffer, true))
        json.ralvoVelProgressNotifier("a", ProgressDuration.SHORT).notifyProgress(1, 2)
        assertEquals(2, buffer.toString().trim().lines().size)
    }
}

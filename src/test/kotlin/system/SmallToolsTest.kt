/*
 * Checks the small helpers by asserting what they return: boolean-branch extensions, conditional
 * transforms, a runner that swallows failures, and duplicate checks on lists. It also checks how
 * durations are formatted and how a Severity compares with a log4j Level.
 */
package system

import message.Severity
import org.apache.logging.log4j.Level
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import progress.view.Time
import system.MiscellaneousTools.allDistinct
import system.MiscellaneousTools.applyIfFalse
import system.MiscellaneousTools.applyIfTrue
import system.MiscellaneousTools.doubles
import system.MiscellaneousTools.fixIf
import system.MiscellaneousTools.ifFalse
import system.MiscellaneousTools.ifTrue

class SmallToolsTest {
    @Test
    fun `miscellaneous tools`() {
        assertEquals(1, true.ifTrue { 1 })
        assertNull(false.ifTrue { 1 })
        assertEquals(2, false.ifFalse { 2 })
        var calls = 0
        // applyIfTrue and applyIfFalse hand back the receiver, so they chain; calls ends at 1
        // because only the true block ran.
        assertTrue(true.applyIfTrue { calls++ }.applyIfFalse { calls += 10 })
        assertEquals(1, calls)
        assertEquals(10, 5.fixIf(true) { it * 2 })
        assertEquals(5, 5.fixIf(false) { it * 2 })
        assertNull(MiscellaneousTools.safeRun { error("x") })
        // Each occurrence after the first is kept: "a" appears three times, which yields two "a"
        // entries, while "b" appears once and yields none.
        assertEquals(listOf("a", "a"), listOf("a", "b", "a", "a").doubles())
        assertEquals(listOf<Int>(), listOf(1, 2).doubles())
        assertTrue(listOf(1, 2).allDistinct())
        assertFalse(listOf(1, 1).allDistinct())
    }

    @Test
    fun `times, levels and severities`() {
        // Hours are not folded into days: 90000 s gives 25h, and 3725 s is 3600 + 120 + 5, which
        // gives 1h 2m 5s.
        assertEquals(listOf("59s", "1m 1s", "1h 2m 5s", "25h 0m 0s"), listOf(59L, 61L, 3725L, 90000L).map { Time.second.toTime(it) })
        assertEquals(Level.INFO, Level.getLevel("INFO"))
        // Log4j looks up level names case-sensitively, so the lowercase name finds nothing.
        assertNull(Level.getLevel("info"))
        assertTrue(Severity.ERROR.shouldPrint(Level.INFO) && Severity.INFO.shouldPrint(Level.INFO))
        // DEBUG sits below an INFO threshold, and OFF suppresses even ERROR.
        assertFalse(Severity.DEBUG.shouldPrint(Level.INFO) || Severity.ERROR.shouldPrint(Level.OFF))
        // A level name that is not recognised falls back to the lambda's Severity.
        assertEquals(Severity.INFO, Severity.fromLevelOrElse("LOUD") { Severity.INFO })
    }
}

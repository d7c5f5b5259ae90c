/*
 * Gives subclasses a formatter extension that turns timestamps into relative milliseconds. The
 * baseline and last result live in a companion that every subclass shares, so reset clears them
 * for all subclasses.
 */
package system

import java.time.Instant
import java.time.format.DateTimeFormatter

abstract class EpochReader {
    companion object {
        private var firstTime=-1L
        var lastTime=0L

        fun reset() {
            firstTime = -1
            lastTime = 0
        }
    }

    // Milliseconds elapsed since the first timestamp parsed after the last reset
    fun DateTimeFormatter.toEpoch(str:String):Long  {
        val ldt = parse(str)
        // Throws if the parsed text has no offset or zone to fix an instant.
        val instant: Instant = Instant.from(ldt)
        val epochMilli = instant.toEpochMilli()

        // For example, 10:00:00.000 gives 0 and a later 10:00:01.500 gives 1500.
        if (firstTime<0)
            firstTime=epochMilli
        lastTime =epochMilli-firstTime
        return  lastTime
    }
}

/*
 * Tracks progress with no display, since the refresh, clear and logger hooks do nothing; it
 * measures only the runtime from construction until shutdown.
 */
package progress.model

import progress.view.Time
import ralvovel.RalvoVelFactory

class EchoProgressRegistry(
    breakOnNonMonotonicProgression: Boolean = false,
) : AbstractProgressRegistry(breakOnNonMonotonicProgression) {

    private val startTime = System.nanoTime()
    /**
     * Stays 0 until shutdownUnvalidated sets it, so totalRuntime uses the current time while the
     * registry is active.
     */
    private var endTime: Long = 0

    override fun notifyRefresh() {
    }

    override fun notifyClear() {
    }

    override fun shutdownUnvalidated() {
        super.shutdownUnvalidated()
        endTime = System.nanoTime()
    }

    override fun totalRuntime(): String =
        if (isActive)//still active
            Time.nano.toTime(System.nanoTime() - startTime)
        else//shut down
            Time.nano.toTime(endTime - startTime)

    override fun setHostingLogger(log: RalvoVelFactory.LogBuilder) {
    }
}

/*
 * Reports one task's progress to a shared ProgressWatcher and, when echoProgress is set, also
 * prints it as logging events. Construction registers the id and duration with the watcher.
 * notifyProgress updates the watcher, progressFinished sends a full unit, and progressTerminated
 * removes the entry. prePrint and postPrint clear and then refresh the watcher around each print.
 */
package ralvovel.progress

import logging.DurationLoggingEvent
import logging.ProgressLoggingEvent
import progress.model.ProgressDuration
import progress.model.ProgressStep
import progress.model.ProgressUnit
import progress.model.ProgressWatcher
import ralvovel.RalvoVel
import ralvovel.RalvoVelFactory
import ralvovel.RalvoVelId

class ProgressNotifierRalvoVel(
    logger: RalvoVelFactory.LogBuilder,
    private val watcher: ProgressWatcher,
    duration: ProgressDuration,
    ralvoVelId: RalvoVelId,
    internal val echoProgress: Boolean,
) :
    RalvoVel(logger, ralvoVelId) {

    init {
        // The watcher constructor property is assigned before this block runs, so the id is
        // registered before any update for it can be sent.
        notifyRegistration(ralvoVelId, duration, echoProgress)
    }

    /**
     * Paired with postPrint: the watcher is cleared before a print and refreshed after it.
     */
    override fun prePrint() {
        watcher.notifyClear()
    }

    override fun postPrint() {
        watcher.notifyRefresh()
    }

    fun notifyProgress(step: Int, totalSteps:Int) {
        notifyProgress(ProgressStep(step, totalSteps))
    }

    fun notifyProgress(
        notifiedProgress: ProgressUnit,
    ) {
        with(watcher) {
            updateProgress(ralvoVelId, notifiedProgress)
        }
        // The echoed value is always rescaled to a step against a total of 1000, whatever unit was
        // passed in.
        val normalizedProgress = notifiedProgress.toPercentage().toStep(1000)
        if (echoProgress)
            printMessage(
                ProgressLoggingEvent(
                    this, normalizedProgress.step, normalizedProgress.total
                )
            )
    }
    var stopped = false

    private fun notifyRegistration(
        ralvoVelId: RalvoVelId,
        duration: ProgressDuration,
        echoProgress: Boolean,
    ) {
        with(watcher) {
            registerProgress(ralvoVelId, duration)
        }
        if (echoProgress)
            printMessage(DurationLoggingEvent(this, duration))
    }


    fun progressTerminated() {
        with(watcher) {
            progressRemoved(ralvoVelId)
        }
    }

    /**
     * Only reports full progress; the watcher entry stays until progressTerminated removes it.
     */
    fun progressFinished() {
        notifyProgress(ProgressUnit.full)
    }

    /**
     * Builds one line such as "==> context=c;component.name=n;component.type=t". Each later add
     * appends ";k=v" without escaping, so keys or values that contain ';' or '=' make the line
     * ambiguous.
     */
    class TextMessageBuilder(source: RalvoVelId) {
        private var text = ""
        fun add(k: String, v: String): TextMessageBuilder {
            text += ";$k=$v"
            return this
        }

        private fun addInitial(k: String, v: String): TextMessageBuilder {
            text = "==> $k=$v"
            return this
        }

        init {
            addInitial("context", source.context)
                .add("component.name",source.componentName)
                .add("component.type",source.componentType)

        }

        fun text() = text
    }
}

/*
 * Sources register with a ProgressDuration, push updates that return a ProgressUnit, and end by
 * being finished or removed; the watcher also answers membership and combined progress, and
 * receives refresh and clear notices.
 */
package progress.model

interface ProgressWatcher {
    fun isRegistered(
        source: ProgressSource
    ): Boolean
    
    fun isNotRegistered(
        source: ProgressSource
    ): Boolean {
        return !isRegistered(source)
    }

    fun registerProgress(
        source: ProgressSource,
        progressDuration: ProgressDuration,
    )

    fun updateProgress(
        source: ProgressSource,
        progress: ProgressUnit,
    ): ProgressUnit

    fun accumulatedProgress(): ProgressUnit

    fun progressRemoved(
        source: ProgressSource,
    )

    fun progressFinished(source: ProgressSource)

    fun notifyRefresh()

    fun notifyClear()
}

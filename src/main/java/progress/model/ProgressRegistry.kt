/*
 * Watcher that tracks many sources at once, lists active ones with their progress, and offers
 * validated or unvalidated shutdown plus a hosting logger.
 */
package progress.model

import ralvovel.RalvoVelFactory

interface ProgressRegistry : ProgressWatcher {
    fun latestActiveSource(): Pair<ProgressSource, ProgressUnit>

    fun activeSources(): List<Pair<ProgressSource, ProgressUnit>>

    fun hasAnySources(): Boolean

    @Deprecated("use shutdownValidated() instead")
    fun shutdown()

    fun shutdownValidated()

    fun shutdownUnvalidated()

    fun totalRuntime(): String

    fun setHostingLogger(log: RalvoVelFactory.LogBuilder)

}

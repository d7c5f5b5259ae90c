/*
 * Keeps each source's latest progress and combines all sources into one duration-weighted total.
 * Register, update, finish and remove calls write the shared source map and then call
 * notifyRefresh, and shutdown calls notifyClear. The source touched last is kept separately for
 * latestActiveSource.
 */
package progress.model

import ralvovel.ErrorCode

/**
 * Will normalize progress values from multiple sources as the responsibility of
 * calculating normalization bias is the responsibility of this registry to synchronize between sources
 *
 * @param breakOnNonMonotonicProgression - when set, progress lower than the source's last reported
 * progress fails with [ErrorCode.LoggerError]
 */
@Suppress("UNUSED")
abstract class AbstractProgressRegistry(private val breakOnNonMonotonicProgression: Boolean = false): ProgressRegistry {

    private val registry = mutableMapOf<ProgressSource, ProgressUnit>()
    private val duration = mutableMapOf<ProgressSource, ProgressDuration>()
    /**
     * Each source's percentage is scaled to steps out of this total before weighting.
     */
    private var normalizedTotal = 1000
    private var latestSource: ProgressSource? = null
    private var shutdown = false

    /**
     * Fails before any register or update, and after every source is removed.
     */
    override fun latestActiveSource(): Pair<ProgressSource, ProgressUnit> =
        latestSource?.let {
            registry[it]?.let{ a -> it to a } ?: ErrorCode.LoggerError.fail("No source registered in registry")
        } ?: ErrorCode.LoggerError.fail("No source registered in registry")

    override fun activeSources(): List<Pair<ProgressSource, ProgressUnit>>
            =registry.toList()

    override fun hasAnySources(): Boolean = latestSource != null
    override fun isRegistered(source: ProgressSource): Boolean = registry.containsKey(source)
    /**
     * Overwrites any earlier entry, so re-registering resets the source to zero and replaces its
     * duration.
     */
    override fun registerProgress(source: ProgressSource, progressDuration: ProgressDuration) {
        latestSource = source
        registry[source] = ProgressUnit.zero
        duration[source] = progressDuration
        notifyRefresh()
    }
    override fun updateProgress(source: ProgressSource, progress: ProgressUnit): ProgressUnit {
        latestSource = source
        if (breakOnNonMonotonicProgression) {
            val last = registry[source]
            // Only a value strictly below the stored one is rejected; equal progress passes, and a
            // first report has nothing to compare with.
            if (last != null && progress.compareTo(last) < 0)
                ErrorCode.LoggerError fail "Progress of ${source.shortName()} went back from $last to $progress"
        }
        // An unregistered source is added without a duration, so accumulatedProgress weights it as
        // SHORT.
        registry[source] = progress
        notifyRefresh()
        return this.accumulatedProgress()
    }
    override fun progressRemoved(source: ProgressSource){
        registry.remove(source)
        // mutableMapOf keeps insertion order, so the fallback is the last-inserted remaining
        // source, not the last updated; it becomes null once the map is empty.
        if (latestSource == source) latestSource = registry.keys.lastOrNull()
        notifyRefresh()
    }

    override fun progressFinished(source: ProgressSource) {
        // updateProgress already refreshes, so finishing refreshes twice.
        updateProgress(source, ProgressUnit.full)
        notifyRefresh()
    }

    /**
     * Weights each source's step and total by its duration multiplier: with A at 500 of 1000
     * (multiplier 1) and B at 1000 of 1000 (multiplier 3), the result is 3500 of 4000.
     */
    override fun accumulatedProgress(): ProgressUnit = registry.map{ ( source,progressUnit) ->
        (progressUnit.toPercentage().toStep(normalizedTotal)) to (duration[source] ?: ProgressDuration.SHORT).toMultiplier()}
        .let{ s -> ProgressStep(s.sumOf { it.first.step * it.second.toInt() }, s.sumOf { it.first.total * it.second.toInt() })}

    val isActive: Boolean
        get() = !shutdown
    val isInactive: Boolean
        get() = shutdown

    @Deprecated("use shutdownValidated() instead", ReplaceWith("shutdownValidated()"))
    override fun shutdown() = shutdownValidated()
    /**
     * Only sets the flag and calls notifyClear; updates in this class don't check the flag.
     */
    override fun shutdownUnvalidated() {
        shutdown = true
        notifyClear()
    }
    override fun shutdownValidated() = shutdownUnvalidated()

}

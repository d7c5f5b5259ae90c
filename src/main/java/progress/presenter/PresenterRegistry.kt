/*
 * Connects a progress registry to a ProgressPresenter's viewer. On each refresh it turns the
 * accumulated progress into a total bar, plus per-source bars chosen by the presenter's strategy,
 * and paints them with elapsed time and an eta string. Construction starts the viewer. When the
 * viewer needs a runner, construction also starts a loop that calls notifyRefresh and registers a
 * shutdown hook that stops it. setHostingLogger must be called before ralvoVel is first read.
 */
package progress.presenter

import progress.model.AbstractProgressRegistry
import progress.model.ProgressPercentage
import progress.view.ProgressBar
import progress.view.Runner
import progress.view.Time
import progress.view.getRunner
import progress.view.getSitter
import ralvovel.RalvoVel
import ralvovel.RalvoVelFactory
import ralvovel.RalvoVelId

/**
 * Internal implementation of the [AbstractProgressRegistry] used by the [ProgressPresenter].
 *
 **/
class PresenterRegistry(private val presenter: ProgressPresenter, breakOnNonMonotonicProgression: Boolean) :
  AbstractProgressRegistry(breakOnNonMonotonicProgression) {

  // refresh loop
  val refreshLoop: Runner = if (presenter.viewer.needRunner()) getRunner(5) else getSitter()

  /**
   * Set by the LogBuilder that builds this registry, before ralvoVel below is read.
   */
  private var logger: RalvoVelFactory.LogBuilder? = null
  /**
   * Throws NullPointerException on first read if setHostingLogger has not been called yet; the
   * shutdown hook reads this at JVM exit.
   */
  internal val ralvoVel by lazy {
    RalvoVel(logger!!, RalvoVelId(logger!!.context, "presenter", "presenter"))
  }

  init {
    //start viewer
    presenter.viewer.start()
    // Views that need no runner get no loop and no hook, so they repaint only when notifyRefresh
    // is called from elsewhere.
    if (presenter.viewer.needRunner()) {
      refreshLoop.run(::notifyRefresh)
      Runtime.getRuntime().addShutdownHook(RefreshLoopShutdownHook(this))
    }
  }

  override fun setHostingLogger(logger: RalvoVelFactory.LogBuilder) {
    this.logger = logger
  }

  private var endTime: Long = 0

  /**
   * Fixed at first read, normally the first refresh that finds active sources, so elapsed time
   * counts from then rather than from construction.
   */
  private val startTime: Long by lazy { System.nanoTime() }
  /**
   * Only sources identified by RalvoVelId get a labeled bar; any other source type, or no sources
   * at all, yields ProgressBar.noProgress.
   */
  private fun lastProgressBar(): ProgressBar = when {
    !hasAnySources() -> ProgressBar.noProgress
    else -> latestActiveSource().let { (src, unit) ->
      when (src) {
        is RalvoVelId -> ProgressBar(src.componentName, unit)
        else -> ProgressBar.noProgress
      }
    }
  }

  /**
   * One bar per active source, in activeSources order, with the same fallback as lastProgressBar.
   */
  private fun allProgressBars(): List<ProgressBar> = when {
    !hasAnySources() -> listOf(ProgressBar.noProgress)
    else -> activeSources().map { (src, unit) ->
      when (src) {
        is RalvoVelId -> ProgressBar(src.componentName, unit)
        else -> ProgressBar.noProgress
      }
    }
  }

  /**
   * At 250 promil the estimate is 5 * elapsed, so eta is 4 * elapsed; above 900 the estimate is
   * elapsed * 1000 / promil. Below 10 promil there is no estimate, and eta shows "0s".
   */
  private fun estimation(elapsed: Long, totalProgress: ProgressPercentage): String {
    val estimation = when {
      totalProgress.promil < 10 -> 0L
      totalProgress.promil > 900 -> elapsed * 1000 / totalProgress.promil
      totalProgress.promil < 200 -> 5L * elapsed * 1000 / totalProgress.promil / 4
      else -> 5L * elapsed * 1000 / totalProgress.promil / 4
    }

    // Elapsed and eta are in nanoseconds, and only the largest nonzero unit is shown. Example: 60
    // s elapsed at 500 promil estimates 150 s, leaving an eta of 90 s, shown as 1m.
    val eta = (estimation - elapsed).coerceAtLeast(0)
    val h = Time.nano.toHours(eta)
    val m = Time.nano.toMinutes(eta)
    return when {
      h > 0 -> "${h}h"
      m > 0 -> "${m}m"
      else -> "${Time.nano.toSeconds(eta)}s"
    }
  }

  override fun notifyRefresh() {
    when {
      !hasAnySources() || !isActive -> Unit
      else -> {
        val totalProgress = accumulatedProgress().toPercentage()
        val elapsedTime = (System.nanoTime() - startTime)

        when {
          totalProgress.promil > 2 -> {

            val eta = estimation(elapsedTime, totalProgress)
            val elapsed = Time.nano.toTime(elapsedTime)

            //prepare progress bars
            val totalProgressBar = ProgressBar(presenter.totalLabel, totalProgress)
            // SHOW_ALL gives the total bar followed by one bar per active source. The when is
            // exhaustive over the enum, so any new strategy must be handled here.
            val progressBars = when (presenter.strategy) {
              ProgressPresentationStrategy.TOTAL_ONLY -> listOf(totalProgressBar)
              ProgressPresentationStrategy.TOTAL_AND_LATEST -> listOf(totalProgressBar, lastProgressBar())
              ProgressPresentationStrategy.SHOW_ALL -> listOf(totalProgressBar) + allProgressBars()
            }
            presenter.viewer.paint(progressBars, elapsed, eta)
          }
          else -> Unit // too early to show anything
        }
      }
    }
  }

  override fun notifyClear() {
    presenter.viewer.clear()
  }

  override fun shutdownUnvalidated() {
    super.shutdownUnvalidated()
    presenter.viewer.stop()
    refreshLoop.stop()
    // totalRuntime uses this once isActive is false; before shutdown it measures against the
    // current time instead.
    endTime = System.nanoTime()
  }

  override fun totalRuntime(): String = when {
    isActive -> Time.nano.toTime(System.nanoTime() - startTime)
    else -> Time.nano.toTime(endTime - startTime)
  }
}

/*
 * Contract for a progress display: start and stop, painting bars with elapsed and ETA text,
 * refreshing and clearing.
 */
package progress.view

interface ProgressViewLike {
  fun start()

  fun stop()

  fun paint(bars: List<ProgressBar>, elapsed: String, eta: String)

  fun refresh()

  fun clear()

  fun needRunner(): Boolean
}

/*
 * Shows progress as two Mordant terminal progress animations, each with a total of 1000 steps. The
 * first follows the first bar given to paint and the second the last, so a single bar appears in
 * both; elapsed and eta are not shown.
 */
package progress.view

import com.github.ajalt.mordant.animation.progressAnimation
import com.github.ajalt.mordant.terminal.Terminal

class MordantProgressView() : ProgressViewLike {

  private var buffer = ""
  private fun len() = buffer.length


  private val dlm = '\r'
  private val pad = "  "

  private val t = Terminal()

  private val p0 = t.progressAnimation { progressBar() }
  private val p1 = t.progressAnimation { progressBar() }

  val T = 1000L

  override fun start() {
    p0.start()
    p1.start()
    p0.updateTotal(T)
    p1.updateTotal(T)
  }

  override fun stop() {
    p0.stop()
    p1.stop()
  }

  override fun paint(bars: List<ProgressBar>, elapsed: String, eta: String) {
    p0.update(bars.first().progressUnit.toPercentage().toStep(T).step)
    p1.update(bars.last().progressUnit.toPercentage().toStep(T).step)
  }

  override fun refresh() {
    p0.update()
    p1.update()
  }

  override fun clear() {
    p0.clear()
    p1.clear()
  }

  override fun needRunner(): Boolean = true
}

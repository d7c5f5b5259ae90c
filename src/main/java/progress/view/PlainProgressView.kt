/*
 * Prints all bars on one console line as labels with percentages padded to seven characters, then
 * elapsed time and eta. The line ends in a carriage return, so the next paint overwrites it.
 */
package progress.view

/**
 * Very simple view presentation that writes one-line textual output to the console.
 *
 *
 **/
class PlainProgressView : ProgressView() {

  private var buffer = ""
  private val dlm = '\r'

  private fun len() = buffer.length + 1

  override fun paint(bars: List<ProgressBar>, elapsed: String, eta: String) {
    val barsStr = bars.joinToString(" ") { bar ->
      "${bar.label} ${bar.progressUnit.toPercentage().toString().padStart(7, ' ')}"
    }
    buffer = "$barsStr - $elapsed, eta $eta$dlm"

    refresh()
  }

  override fun refresh() = print(buffer)

  override fun clear() {
    when (dlm) {
      '\r' -> {
        val s = " ".repeat(len()) + dlm
        print(s)
      }
      else -> Unit
    }
  }

  /**
   * With false, the registry starts no refresh loop, so a line appears only when notifyRefresh is
   * called from elsewhere.
   */
  override fun needRunner(): Boolean = false
}

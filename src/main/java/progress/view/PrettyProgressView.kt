/*
 * Renders each bar as a bold colored segment: label, padded percentage and a ten-cell block bar,
 * followed by elapsed time and eta. paint builds the styled buffer and its visible length, refresh
 * prints the buffer and a carriage return, and clear overwrites that length with spaces.
 */
package progress.view

import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.terminal.Terminal

/**
 * View presentation that displays progress bars in pretty text outline.
 *
 *
 **/
class PrettyProgressView : ProgressView() {

  private var buffer = ""
  private var len = 0

  private val dlm = '\r'
  private val pad = "  "

  private val t = Terminal()

  override fun paint(bars: List<ProgressBar>, elapsed: String, eta: String) {
    val textStyle = TextStyles.bold + TextColors.brightWhite
    val frameStyle = TextStyles.bold + TextColors.white
    val filledStyle = TextStyles.bold + TextColors.brightGreen
    val emptyStyle = TextStyles.bold + TextColors.gray

    val SB = " "
    val SL = listOf(" ", "▁", "▂", "▃", "▄", "▅", "▆", "▇", "█", "█")
    val SE = "█"
    val BRL = "⟨"
    val BRR = "⟩"

    //prepare progress bars
    val barsStr = bars.joinToString(pad) {
      val p = it.progressUnit.toPercentage()
      val pstr = p.toString().padStart(7, ' ')
      val progStep = p.toStep(10)
      // The index is the promil left after the full cells, divided by 10: promil 437 with step 4
      // leaves 37, giving index 3, '▃'.
      val local = SL[(p.promil - progStep.step * 100) / 10]
      val progbar = "${frameStyle(BRL)}${filledStyle(SE.repeat(progStep.step) + local)}" +
                    "${emptyStyle(SB.repeat(progStep.left()))}" + frameStyle(BRR)
      "${it.label}$pad$pstr$pad${progbar}"
    }

    val time = "$pad$elapsed eta $eta"
    buffer = "${textStyle(barsStr)}${frameStyle(time)}"

    // The bar is 13 visible characters when left() is 10 minus step: two brackets, the full cells,
    // one partial glyph and the empty cells.
    val barLen = 13
    // Counted from the unstyled pieces, because the styled buffer also carries escape codes that
    // take no screen width.
    len = bars.fold(0) { a, b ->
      a + b.label.length + 2 * pad.length + barLen +
      b.progressUnit.toPercentage().toString().padStart(7, ' ').length + pad.length
    } + time.length + 1

    refresh()
  }

  override fun refresh() {
    t.print(buffer)
    print(dlm)
  }

  override fun clear() {
    when (dlm) {
      '\r' -> {
        val s = " ".repeat(len) + dlm
        print(s)
      }
      else -> Unit
    }
  }

  override fun needRunner(): Boolean = true
}

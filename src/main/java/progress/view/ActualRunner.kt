package progress.view

import java.util.Timer

/**
 * The actual runner that runs the TUI animation loop if stepping is
 * required for the [ProgressViewLike] visual elements.
 *
 **/
internal class ActualRunner(private val speed: Int) : Runner {

  //timer used to run the animation loop
  private var timer: Timer? = null

  override fun run(step: () -> Unit) {
    // A second run call is ignored until stop clears the timer.
    if (timer != null) return
    timer = Timer(false).apply {
      // Uses a non-daemon timer thread with a period of 1000 / speed ms, so speed 5 gives 200 ms.
      scheduleAtFixedRate(RefreshTimerTask(step), 0, 1000L / speed)
    }
  }

  override fun stop() {
    timer?.cancel()
    timer = null
  }
}

package progress.view

import java.util.TimerTask

/**
 * Task, run by the [ActualRunner] if needed, that executes
 * a step update in the [progress.model.AbstractProgressRegistry].
 *
 **/
internal class RefreshTimerTask(private val step: () -> Unit) : TimerTask() {
  /**
   * Runs on the Timer thread, and an exception thrown here cancels the whole Timer.
   */
  override fun run() = step()
}

/*
 * View whose methods all do nothing, and whose needRunner returns false.
 */
package progress.view

class ZeroViewer: ProgressViewLike {
  override fun start() {}

  override fun stop() {}

  override fun paint(bars: List<ProgressBar>, elapsed: String, eta: String) {}

  override fun refresh() {}

  override fun clear() {}

  override fun needRunner(): Boolean = false
}

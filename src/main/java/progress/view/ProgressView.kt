/*
 * Base view whose start and stop do nothing, leaving the other view methods to subclasses.
 */
package progress.view

abstract class ProgressView: ProgressViewLike {
  override fun start() {}

  override fun stop() {}
}

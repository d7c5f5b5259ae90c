/*
 * Runner whose run ignores the step and whose stop does nothing.
 */
package progress.view

internal class Sitter: Runner {
  override fun run(step: () -> Unit) { }

  override fun stop() { }
}

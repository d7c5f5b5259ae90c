/*
 * Contract for running a step function and later stopping it.
 */
package progress.view

interface Runner {
  fun run(step: () -> Unit)

  fun stop()
}

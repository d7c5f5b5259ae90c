package progress.presenter

/**
 * A [Thread] that gets registered as shutdown hook to stop the TUI refresh loop
 *
 **/
internal class RefreshLoopShutdownHook(private val registry: PresenterRegistry) : Thread() {
  /**
   * Runs at JVM exit, and reading ralvoVel throws if setHostingLogger was never called.
   */
  override fun run() {
    registry.ralvoVel.debug("Stopping refresh loop")
    registry.refreshLoop.stop()
  }
}

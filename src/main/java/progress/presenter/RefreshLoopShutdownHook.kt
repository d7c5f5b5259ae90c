package progress.presenter

/**
 * A [Thread] that gets registered as shutdown hook to stop the TUI refresh loop
 *
 **/
internal class RefreshLoopShutdownHook(private val registry: PresenterRegistry) : Thread() {
  /**
   * Runs at JVM exit and logs through the logger that built the registry.
   */
  override fun run() {
    registry.ralvoVel.debug("Stopping refresh loop")
    registry.refreshLoop.stop()
  }
}

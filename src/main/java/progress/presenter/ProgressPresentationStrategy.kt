package progress.presenter

/**
 *  Defines how (and if) progress information is displayed.
 *
 *
 **/
enum class ProgressPresentationStrategy {
  /**
   * Show all progress bars and eta
   */
  SHOW_ALL,

  /**
   * Show only total progress and eta
   */
  TOTAL_ONLY,

  /**
   * Show total progress bar and the progress bar of the latest active step together with eta
   */
  TOTAL_AND_LATEST
}

package progress.presenter

import progress.model.AbstractProgressRegistry
import progress.view.PrettyProgressView
import progress.view.ProgressViewLike

/**
 * A progress registry-viewer combination.
 *
 * @param strategy    The [ProgressPresentationStrategy] to apply.
 * @param viewer      The [ProgressViewLike] used for visual presentation.
 * @param totalLabel  The label to use for displaying the total progress.
 *
 **/
class ProgressPresenter(
  internal val strategy: ProgressPresentationStrategy = ProgressPresentationStrategy.SHOW_ALL,
  internal val viewer: ProgressViewLike = PrettyProgressView(),
  internal val totalLabel: String = "total",
  private val breakOnNonMonotonicProgression: Boolean = false,
) {
  /**
   * Built on first access, which starts the viewer and, when the viewer needs it, the refresh
   * loop, so reading this property has side effects.
   */
  val registry: AbstractProgressRegistry by lazy { PresenterRegistry(this, breakOnNonMonotonicProgression) }
}

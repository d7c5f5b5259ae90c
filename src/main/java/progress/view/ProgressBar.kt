/*
 * Pairs a label with a progress unit; noProgress uses empty values.
 */
package progress.view

import progress.model.ProgressUnit

data class ProgressBar(val label: String, val progressUnit: ProgressUnit) {
  companion object {
    val noProgress: ProgressBar = ProgressBar("", ProgressUnit.empty)
  }
}

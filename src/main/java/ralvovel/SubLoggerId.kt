/*
 * Supplies an id string and a progress duration, STANDARD unless overridden.
 */
package ralvovel

import progress.model.ProgressDuration

interface SubLoggerId {

    fun id(): String

    fun duration(): ProgressDuration = ProgressDuration.STANDARD
}

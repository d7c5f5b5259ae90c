/*
 * Logs an INFO event under code *stop*; the step counts are stored as fields but never written
 * out.
 */
package logging

import message.Severity
import ralvovel.RalvoVel

class StopLoggingEvent(
    logger: RalvoVel,
    val currentStep: Int,
    val totalSteps: Int
) : LoggingEvent(
    logger,
    Severity.INFO,
    "",
    "*stop*"
) {

    override fun formatText() =
        "$textPrefix ${coded()}==> ${ralvoVel.idString}"

}

/*
 * Logs an INFO event with an empty message, code *duration* and a ProgressDuration, as either a
 * text line or JSON.
 */
package logging

import message.Severity
import progress.model.ProgressDuration
import ralvovel.RalvoVel

class DurationLoggingEvent(
    logger: RalvoVel, val duration: ProgressDuration)
    : LoggingEvent(
    logger,
    Severity.INFO,
    "",
    "*duration*")
{

    /**
     * The duration key is merged ahead of message.code in formatJson.
     */
    override fun moreAttributesBeforeCode(): Map<String, String> {
        return mapOf("duration" to duration.toString())
    }

    override fun formatText() =
        "$textPrefix ${coded()}==> ${ralvoVel.idString};duration=$duration"

}

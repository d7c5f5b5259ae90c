/*
 * Logs a caller-supplied message at any severity, with an optional code and extra JSON fields.
 */
package logging

import message.Severity
import ralvovel.RalvoVel

class SimpleLoggingEvent(
    logger: RalvoVel,
    severity: Severity,
    message: String,
    messageCode: String? = null,
    val additionalAttr: Map<String, String> = emptyMap()
) : LoggingEvent(
    logger,
    severity,
    message,
    messageCode
) {


    /**
     * Merged last, so these entries can replace base keys such as message.
     */
    override fun moreAttributesAfterCode(): Map<String, String> {
        return additionalAttr
    }

    override fun formatText() =
        "$textPrefix ${coded()}$message"

}

/*
 * Shared view of a leveled message, its text form and logger filtering.
 */
package message

import ralvovel.RalvoVelFactory

interface IMessage {

    val severity: Severity
    val code: String
    val text: String
    fun formatCode() = "CODE: [$code]"
    fun format() = "$severity: ${formatCode()} $text"

    /**
     * Compares Level ordinals, so WARN (2) prints under INFO (3), not ERROR (1).
     */
    fun shouldPrint(logger: RalvoVelFactory.LogBuilder): Boolean
        = this.severity.level.compareTo(logger.level) <= 0

}

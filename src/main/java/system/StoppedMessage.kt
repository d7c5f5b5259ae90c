/*
 * An internal analyzed message that reports finished progress instead of deriving any from its
 * text.
 */
package system

import org.apache.logging.log4j.Level
import progress.model.ProgressPercentage
import ralvovel.RalvoVelId

internal class StoppedMessage(
    level: Level,
    id: RalvoVelId,
    originalText: String,
) : AnalyzedMessage(level, id, originalText) {
    /**
     * Always one hundred percent, whatever the message text.
     */
    override fun progress(): ProgressPercentage {
        return ProgressPercentage.oneHundredPercent
    }
}

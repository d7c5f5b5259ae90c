/*
 * A message that carries a ProgressDuration and always reports zero percent progress.
 */
package system

import org.apache.logging.log4j.Level
import progress.model.ProgressDuration
import progress.model.ProgressPercentage
import ralvovel.RalvoVelId

class DurationMessage(level: Level, id: RalvoVelId, originalText: String, val duration: ProgressDuration) : AnalyzedMessage(level, id,originalText) {
    override fun progress(): ProgressPercentage = ProgressPercentage(0)

}

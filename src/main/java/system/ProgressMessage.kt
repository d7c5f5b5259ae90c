/*
 * An AnalyzedMessage that also carries a ProgressStep and an epoch, and reports that step through
 * progress().
 */
package system

import org.apache.logging.log4j.Level
import progress.model.ProgressStep
import ralvovel.RalvoVelId

class ProgressMessage(
    level: Level,
    id: RalvoVelId,
    originalText: String,
    val step: ProgressStep,
    val epoch: Long
) : AnalyzedMessage(level, id, originalText) {
    override fun progress(): ProgressStep = step
}

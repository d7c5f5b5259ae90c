/*
 * An analyzed message with an optional code and an epoch value. Asking it for progress throws,
 * naming its id.
 */
package system

import org.apache.logging.log4j.Level
import progress.model.ProgressUnit
import ralvovel.RalvoVelId

class SimpleMessage(
    level: Level,
    id: RalvoVelId,
    originalText: String,
    val code: String?,
    val epoch: Long,
) : AnalyzedMessage(level, id, originalText) {
    override fun progress(): ProgressUnit {
        throw UnsupportedOperationException("progress asked for $id")
    }
}

/*
 * Base of a closed set of parsed messages, each with level, source id, raw text and a progress
 * value.
 */
package system

import org.apache.logging.log4j.Level
import progress.model.ProgressUnit
import ralvovel.RalvoVelId

sealed class AnalyzedMessage(val level: Level, val id: RalvoVelId, val originalText: String) {
    override fun toString() = "[${javaClass.simpleName}:$level] $originalText"

    abstract fun progress(): ProgressUnit
}

package system

import logging.TimeAction

object MeasureTime {
    // Lists the completion epoch of each finished step or subcomponent as "name, epoch" lines, ordered by time
    fun analyzeLog(text: String) : String {
        EpochReader.reset()
        val messages = splitToLines(text).map {
            // Each line is tried as JSON, then as text; lines that fail both become null and are
            // dropped below.
            MiscellaneousTools.safeRun { analyzeJsonMessage(it) }
                    ?: MiscellaneousTools.safeRun { analyzeTextMessage(it) }
        }

        return messages
                .mapNotNull {
                    when (it) {
                        is ProgressMessage -> if (it.step.nonEmptyAndDone()) {
                            it.id.shortName() to it.epoch
                        } else null
                        is SimpleMessage -> if (it.code == TimeAction.Ended.code) {
                            // The name is the text after "Subcomponent Ended: " up to the next
                            // quote.
                            it.originalText.substringAfter("Subcomponent Ended: ").substringBefore("\"") to it.epoch
                        } else null
                        else -> null
                    }
                }.distinctBy { it.first }.sortedBy { it.second }
                .joinToString("\n") { it.first + ", " + it.second }
    }
}

package ralvovel.progress

import message.Message
import ralvovel.LoggerFormat

/**
 * Handed to [ProgressNotifierOutputAnalyzer] by the library's caller to collect child output lines.
 */
interface OutputAnalyzerFilter {
    /**
     * Returns true when the filter took the line, so it is not echoed.
     */
    fun collectIfNeeded(original: String, format: LoggerFormat, msg: Message): Boolean
}

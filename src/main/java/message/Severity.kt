package message

import org.apache.logging.log4j.Level

/**
 * Severity of a message, each mapped to a logger [Level].
 * A message is printed when the logger level is at least as verbose as the message's level,
 * Eg. a message of INFO severity will be printed if INFO, DEBUG or TRACE levels are set.
 */
enum class Severity(val level: Level) {
    /**
     * Declared least to most severe, the reverse of Level's ordinal order, so compare severities
     * through level.
     */
    TRACE(Level.TRACE),
    DEBUG(Level.DEBUG),
    INFO(Level.INFO),
    WARN(Level.WARN),
    ERROR(Level.ERROR);

    /**
     * Check if message should be printed: this severity's level must not be more verbose than the input level
     */
    fun shouldPrint(loggerLevel: Level): Boolean = this.level.compareTo(loggerLevel) <= 0

    companion object{
        /**
         * Keyed by enum name, so lookups are case-sensitive and unknown names give null.
         */
        private val severityMap = values().associateBy { it.name }
        fun fromLevelOrElse(s: String, orElse: () -> Severity): Severity = of(s) ?: orElse()
        fun of(s: String): Severity? = severityMap[s]
    }
}

/*
 * Turns a RalvoVel, a severity, a message and an optional code into a log record, written either
 * as a single text line or as a flat JSON object of string fields. Subclasses fix the severity and
 * code, add fields through the two hook maps and supply formatText. formatJson merges base fields,
 * hooks and message.code in a fixed order, so later keys win.
 */
package logging

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import message.Severity
import ralvovel.LoggerFormat
import ralvovel.RalvoVel

sealed class LoggingEvent(
    val ralvoVel: RalvoVel,
    val severity: Severity,
    val message: String,
    val messageCode: String? = null
) {
    /**
     * Set once when the event is built, so both output forms show the same instant.
     */
    val time = LocalDateTime.now()
    val jsonFormattedDate by lazy {
        time.format(timestampFormat)
    }

    /**
     * Severity is padded to five characters so text lines align; INFO becomes "INFO " before the
     * colon.
     */
    val textPrefix by lazy {
        "${jsonFormattedDate} ${severity.toString().padEnd(5)}:"
    }

    open fun moreAttributesBeforeCode(): Map<String, String> = emptyMap()

    open fun moreAttributesAfterCode(): Map<String, String> = emptyMap()

    /**
     * Yields e.g. "CODE: [*stop*] " with a trailing space, or an empty string when there is no
     * code.
     */
    protected fun coded() = if(messageCode == null) "" else "CODE: [$messageCode] "

    private fun isJson() = ralvoVel.logger.format == LoggerFormat.JSON


    fun formatJson() : String {
        // Later maps override earlier keys: moreAttributesAfterCode can replace any base key or
        // message.code, while moreAttributesBeforeCode cannot. A null messageCode is dropped by
        // toJson.
        val map = mapOf(
            "@timestamp" to jsonFormattedDate,
            "ecs.version" to "1.2.0",
            "log.level" to severity.name,
            "message" to coded() + message,
            "process.thread.name" to Thread.currentThread().name,
            "log.logger" to ralvoVel.ralvoVelId.componentName,
            "component.name" to ralvoVel.ralvoVelId.componentName,
            "component.type" to ralvoVel.ralvoVelId.componentType,
            "context" to ralvoVel.ralvoVelId.context,
        ) + moreAttributesBeforeCode() + mapOf("message.code" to messageCode) + moreAttributesAfterCode()
        return map.toJson()
    }

    abstract fun formatText(): String

    companion object {
        const val DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS"

        private val timestampFormat = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN)

        //  might be not 100% correct in mapping character with UnicodeHex value in all cases
        private fun escapeJson(string: String) = string
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\b", "\\b")
            .replace("\u000C", "\\f")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")


        /**
         * Skips null values and escapes only values, not keys; every value is quoted, so numbers
         * come out as JSON strings.
         */
        fun Map<String, String?>.toJson(): String =
            "{" + this.filter { it.value != null }.map { "\"${it.key}\":\"${escapeJson(it.value!!)}\"" }.joinToString(",") + "}"

        fun Map<String, Any?>.toText(): String =  this.filter { it.value != null }.map { "${it.key}=${it.value}" }.joinToString(";")

    }


}

/*
 * Turns severity-specific calls and IMessage objects into printed logging events, driven by the
 * shared LogBuilder, which holds the level, format, sanitizer, output streams and rerouteMap.
 * Every entry point first checks the rerouteMap: if a code is mapped to a different severity, the
 * message goes out at that severity. Otherwise it is printed only when its severity passes the
 * level check. Printing splits the text into lines, and each line is written as one
 * SimpleLoggingEvent between the overridable prePrint and postPrint hooks.
 */
package ralvovel

import java.io.PrintStream

import logging.LoggingEvent
import logging.SimpleLoggingEvent
import logging.TimeAction

import message.DebugMessage
import message.ErrorMessage
import message.IMessage
import message.InfoMessage
import message.Severity
import message.WarnMessage

/**
 * This is the main logger. It takes a [logger] and logs based on the rerouteMap.
 */
open class RalvoVel(val logger: RalvoVelFactory.LogBuilder, val ralvoVelId: RalvoVelId) {

    /**
     * Computed once at construction from ralvoVelId.
     */
    val idString: String = ralvoVelId.longName()

    fun getLevel() = logger.level

    fun getFormat() = logger.format

    fun getSanitizer() = logger.sanitizer

    fun setOutputStream(vararg streams: PrintStream): List<PrintStream> = logger.setOutputStream(*streams)

    fun isEnabled(severity: Severity) = logger.isEnabled(severity)

    protected open fun prePrint() {
    }

    protected open fun postPrint() {
    }

    @Deprecated("use message()")
    fun debugMessage(message: DebugMessage) {
        // The deprecated wrappers only forward code and text to the severity methods, so the
        // rerouting and level rules apply unchanged.
        debug(message.code) { message.text }
    }

    @Deprecated("use message()")
    fun infoMessage(message: InfoMessage) {
        info(message.code) { message.text }
    }

    @Deprecated("use message()")
    fun warnMessage(message: WarnMessage) {
        warn(message.code, message.text)
    }

    @Deprecated("use message()")
    fun errorMessage(message: ErrorMessage) {
        error(message.code, message.text)
    }

    fun error(code: String, msg: String?) {
        // A null msg becomes an empty string. printMessage then drops it, because splitting ""
        // gives one empty line, which the filter removes, so no event is written.
        logMessage(Severity.ERROR, code) { msg ?: "" }
    }

    fun error(code: String, msg: () -> String) {
        logMessage(Severity.ERROR, code, msg)
    }

    fun warn(code: String, msg: String?) {
        logMessage(Severity.WARN, code) { msg ?: "" }
    }

    fun warn(code: String, msg: () -> String) {
        logMessage(Severity.WARN, code, msg)
    }

    fun info(msg: String) {
        info(null, msg)
    }

    fun info(code: String?, msg: String?) {
        logMessage(Severity.INFO, code) { msg ?: "" }
    }

    fun info(code: String?, msg: () -> String) {
        logMessage(Severity.INFO, code, msg)
    }


    fun debug(msg: String) {
        debug(null, msg)
    }

    fun debug(code: String?, msg: String?) {
        logMessage(Severity.DEBUG, code) { msg ?: "" }
    }

    fun debug(code: String?, msg: () -> String) {
        logMessage(Severity.DEBUG, code, msg)
    }

    fun trace(msg: String) {
        trace(null, msg)
    }

    fun trace(code: String?, msg: String?) {
        logMessage(Severity.TRACE, code) { msg ?: "" }
    }

    fun trace(code: String?, msg: () -> String) {
        logMessage(Severity.TRACE, code, msg)
    }

    fun message(message: IMessage) {
        if (shouldReroute(message.code, message.severity)) {
            // The rerouted message goes straight to printMessage with the mapped severity,
            // skipping message.shouldPrint, so it is printed whatever the configured level.
            rerouteMessage(logger.rerouteMap.getValue(message.code), message)
        } else if (message.shouldPrint(logger)) {
            printMessage(message.severity, message.code, message.text)
        }
    }

    fun startInterval(count: Int) {
        // Interval markers are IMessages, so they pass through message() and follow the same
        // rerouting and print checks.
        message(TimeAction.Started(ralvoVelId, count))
    }

    fun endInterval(count: Int) {
        message(TimeAction.Ended(ralvoVelId, count))
    }

    fun startInterval(name: String) {
        message(TimeAction.Started(ralvoVelId, name))
    }

    fun endInterval(name: String) {
        message(TimeAction.Ended(ralvoVelId, name))
    }

    private fun logMessage(severity: Severity, code: String?, msg: ()->String) {
        if (shouldReroute(code, severity)) {
            // The recursive call passes the mapped severity. shouldReroute then finds the mapping
            // equal to that severity and returns false, so the recursion stops after one step and
            // the normal level check applies.
            logMessage(logger.rerouteMap.getValue(code!!), code, msg)
        } else if (severity.shouldPrint(logger.level)) {
            // msg() is invoked only here, so lambdas for filtered-out levels are never evaluated.
            printMessage(severity, code, msg())
        }
    }

    private fun printMessage(severity: Severity, code: String?, text: String) {
        // For example, "a\r\n\tb\n" splits into "a\r", "\tb" and "". Cleaning and filtering leave
        // "a" and "    b", giving two separate events. Only JSON format runs each line through the
        // sanitizer, which returns the text plus extra fields; other formats get an empty map.
        text.split("\n")
                .map { it.replace("\r", "").replace("\t", "    ") }
                .filter { it.isNotEmpty() }
                .map { if (logger.format === LoggerFormat.JSON) Sanitizer.sanitizerMessage(it, logger.sanitizer) else Pair(it, emptyMap()) }
                .forEach { printMessage(SimpleLoggingEvent(this, severity, it.first, code, it.second)) }
    }

    /**
     * The logic of printing the message: first call [.prePrint], then print the message,
     * and finally call [.postPrint].
     */
    protected fun printMessage(event: LoggingEvent) {
        // The hooks run once per event, so a multi-line message calls them once per line.
        prePrint()
        logger.write(event)
        postPrint()
    }

    private fun rerouteMessage(severity: Severity, message: IMessage) {
        printMessage(severity, message.code, message.text)
    }

    private fun shouldReroute(code: String?, severity: Severity): Boolean {
        // A null code is looked up under the literal key "null". A reroute happens only when the
        // mapped severity is a different reference from the requested one.
        return logger.rerouteMap.containsKey(code ?: "null") && logger.rerouteMap.getValue(code.toString()) !== severity
    }

    companion object {
        const val DLM_TEXT_INTERNAL_MESSAGE_START = "==> "
        const val DLM_TEXT_ENTRY = ";"
        const val DLM_TEXT_ASSIGNMENT = "="

        const val KEY_TIME_STAMP = "@timestamp"
        const val KEY_LOG_LEVEL = "log.level"
        const val KEY_CONTEXT = "context"
        const val KEY_COMPONENT_NAME = "component.name"
        const val KEY_COMPONENT_TYPE = "component.type"
        const val KEY_THREAD_NAME = "process.thread.name"
        const val KEY_LOGGER_NAME = "log.logger"
        const val KEY_ECS_VERSION = "ecs.version"
        const val KEY_STEP_CURRENT = "step.current"
        const val KEY_STEP_TOTAL = "step.total"
        const val KEY_MESSAGE_CODE = "message.code"
        const val KEY_MESSAGE_TEXT = "message"
        const val KEY_DURATION = "duration"

        const val CODE_STOP = "*stop*"
        const val CODE_PROGRESS = "*progress*"
        const val CODE_DURATION = "*duration*"

        const val TEMPLATE_CODE_PARAM_PREFIX = "CODE: ["
        const val TEMPLATE_CODE_PARAM_SUFFIX = ']'

        /**
         * Throws IllegalArgumentException when Severity.of returns null for the given string.
         */
        @JvmStatic
        fun stringToLvl(s: String) = Severity.of(s)?.level ?: throw IllegalArgumentException("Unexpected string as level. got: $s, expected: (TRACE, DEBUG, INFO, WARN, ERROR).")
    }
}

/*
 * Processes output lines, one per process call, according to the logger's format: JSON lines are
 * parsed, sanitized and matched against duration, progress and stop document keys, and text lines
 * are matched the same way on a key=value list after a "==> " marker. Matching lines update the
 * shared ProgressRegistry, and notifyCurrentProgress then reports the accumulated progress, plus
 * an Ended action when the latest active source is finished. Any other line is printed to standard
 * output when its level passes the logger's level and the optional filter does not claim it. A
 * line whose level cannot be read is reported as unknown input instead. JSON lines that fail to
 * parse fall back to the text path, and exceptions are reported through the logger rather than
 * escaping process.
 */
package ralvovel.progress

import kotlinx.serialization.json.Json
import logging.TimeAction
import message.Message
import message.Severity
import message.WarnMessage
import org.apache.logging.log4j.Level
import org.json.JSONException
import org.json.JSONObject
import progress.model.DurationJsonDoc
import progress.model.EchoProgressRegistry
import progress.model.JsonContextKeys
import progress.model.ProgressDuration
import progress.model.ProgressJsonDoc
import progress.model.ProgressRegistry
import progress.model.ProgressStep
import progress.model.ProgressUnit
import progress.model.StoppedJsonDoc
import ralvovel.ErrorCode
import ralvovel.LoggerFormat
import ralvovel.Sanitizer
import ralvovel.RalvoVelId
import system.LineProcessor

/**
 * The logger supplies the id, level, format and sanitizer used here and receives all progress,
 * warnings and errors; breakOnNonMonotonicProgression is only forwarded to the registry.
 */
class ProgressNotifierOutputAnalyzer(
    private val progressLogger: ProgressNotifierRalvoVel,
    private val filter: OutputAnalyzerFilter?,

    breakOnNonMonotonicProgression: Boolean = false,
): LineProcessor {

    private val registry: ProgressRegistry = EchoProgressRegistry(breakOnNonMonotonicProgression)
    private val source: RalvoVelId = progressLogger.ralvoVelId
    /**
     * Level and format are read once at construction, so later changes on the logger do not affect
     * this analyzer.
     */
    private val outputAnalyzerLevel: Level = progressLogger.getLevel()
    private val format: LoggerFormat = progressLogger.getFormat()
    /**
     * Counts lines that failed JSON parsing; only the first failure produces a debug message.
     */
    var jsonDocError = 0
    /**
     * The Ended check looks at whichever source the registry reports as latest active, not
     * necessarily the one just updated, while the total progress is pushed on every call.
     */
    private fun notifyCurrentProgress() {

        // This local source shadows the field holding the logger's own id.
        val (source, progress) = registry.latestActiveSource()

        if (progress.finished()) {
            progressLogger.message(TimeAction.Ended(source))
        }

        val totalProgress: ProgressUnit = registry.accumulatedProgress()

        progressLogger.notifyProgress(totalProgress)

    }

    /**
     * Exceptions from either path, including getOrFail lookups and decoding failures, are caught
     * below and reported as logger errors, so a failing line is dropped instead of propagating to
     * the caller.
     */
    override fun process(s: String) {

        try {

            when (format) {
                LoggerFormat.JSON -> processJson(s)
                LoggerFormat.TEXT -> processText(s)
            }

        }
        catch (e: Exception) {
            progressLogger.message(ErrorCode.LoggerError.exception(e))
        }

    }

    private fun toRalvoVelId(map: Map<String, String>): RalvoVelId {
        val context: String = getOrFail(map, "context")
        val componentName: String = getOrFail(map, "component.name")
        val componentType: String = getOrFail(map, "component.type")
        return RalvoVelId(
            context = context,
            componentName = componentName,
            componentType = componentType
        )
    }

    private fun toProgressStep(map: Map<String, String>): ProgressStep {
        // toInt throws on values such as "2.5", which ends up in the catch of process.
        val currentStep: Int = getOrFail(map, "step.current").toInt()
        val totalSteps: Int = getOrFail(map, "step.total").toInt()
        return ProgressStep(
            step = currentStep,
            total = totalSteps,
        )
    }

    private fun toDuration(map: Map<String, String>): ProgressDuration {
        val d: String = getOrFail(map, "duration")
        return ProgressDuration.valueOf(d)
    }

    private fun processText(txt: String) {

        // A line counts as a progress message only when "==> " occurs exactly once; for "INFO: run
        // ==> a=1;b=2" the payload is "a=1;b=2".
        val splits = txt.split("==> ")

        if (splits.size == 2) {

            val progressCode = splits[1]

            // A value keeps only the text up to a second '=', an entry without '=' throws on
            // it[1], and toMap keeps the last value of duplicate keys.
            val entries = progressCode.split(";")
                .map { it.split("=") }
                .map {
                    val key = it[0]
                    val payload = it[1]
                    key to payload
                }

            val mapOfMsg: Map<String, String> = entries.toMap()

            // Without all context keys the line is treated as ordinary output, as is a line whose
            // keys match none of the three document shapes.
            if (mapOfMsg.keys.containsAll(JsonContextKeys.mandatoryKeys)) {

                val ralvoVelId: RalvoVelId = toRalvoVelId(mapOfMsg)

                // Checks run in this order, so a map holding the duration keys is registered as a
                // duration even if it also holds step or stop keys.
                when {
                    mapOfMsg.keys.containsAll(DurationJsonDoc.mandatoryKeys)   -> {
                        val duration: ProgressDuration = toDuration(mapOfMsg)
                        registry.registerProgress(ralvoVelId, duration)
                        notifyCurrentProgress()
                        return
                    }
                    mapOfMsg.keys.containsAll(ProgressJsonDoc.mandatoryKeys)   -> {
                        val newProgress: ProgressStep = toProgressStep(mapOfMsg)
                        registry.updateProgress(ralvoVelId, newProgress)
                        notifyCurrentProgress()
                        return
                    }
                    mapOfMsg.keys.containsAll(StoppedJsonDoc.mandatoryKeys)    -> {
                        val messageCode = getOrFail(mapOfMsg, "message.code")
                        // A stop document with any other code does not return and is echoed below
                        // as a normal message.
                        if (messageCode == "*stop*") {
                            registry.progressFinished(ralvoVelId)
                            notifyCurrentProgress()
                            return
                        }

                    }
                }

            }

        }

        echoTextMessageIfNeeded(txt)

    }

    /**
     * Strips everything before the first letter, then up to and including ':' plus one more
     * character, so "  WARN: disk low" becomes "disk low" and a line without ':' after its first
     * letter becomes empty.
     */
    private fun dropDateAndLevelPrefix(s: String): String {
        val firstLetter = s.indexOfFirst { it.isLetter() }
        val str = s.drop(firstLetter).dropWhile { it != ':' }
        return str.drop(2)
    }

    /**
     * Returns the bracketed code and the text after it, or a null code and the prefix-stripped
     * line when no "CODE: [" marker exists.
     */
    private fun parseCodeAndText(str: String): Pair<String?, String> {

        val splits = str.split("CODE: [")

        if (splits.size >= 2) {
            // For "INFO: CODE: [E12] file read" the pieces are "INFO: " and "E12] file read",
            // giving code "E12"; the text before the marker is discarded.
            val code = splits[1].takeWhile { it != ']' }

            val s1 = splits[1].dropWhile { it != ']' }
            // drop(2) removes ']' and the following space, giving "file read"; text after a second
            // marker is appended without that marker.
            val text = s1.drop(2) + splits.drop(2).joinToString("")

            return code to text
        }

        val text = dropDateAndLevelPrefix(str)
        return null to text

    }

    private fun echoTextMessageIfNeeded(originalText: String) {

        val firstLetter = originalText.indexOfFirst { it.isLetter() }

        // The level word is only read when the first letter leaves at least 6 characters to the end
        val logLevelTxt = if (firstLetter in 0 ..originalText.length - 6) {
            // The level word runs from the first letter to the next ':' or space, so "WARN: x"
            // yields "WARN".
            originalText.drop(firstLetter).takeWhile { it != ':' && it != ' ' }
        }
        else {
            "NO_LEVEL"
        }

        // A null result means the word is no known log4j level, which sends the line to the
        // unknown-input warning.
        val textLevel: Level? = Level.getLevel(logLevelTxt)

        if (textLevel != null) {

            val severity: Severity = parseSeverity(logLevelTxt, originalText)
            val (code, text) = parseCodeAndText(originalText)

            val message: Message = Message(
                severity = severity,
                code = code ?: "",
                text = text,
            )

            // The filter sees every line with a known level, before the level test, and a true
            // result suppresses printing; without a filter nothing is suppressed.
            val filterBlockEcho = filter?.collectIfNeeded(
                original = originalText,
                format = LoggerFormat.TEXT,
                msg = message,
            ) ?: false

            val filterAllowEcho = !filterBlockEcho

            // Log4j levels compare by int value, more verbose being higher, so with this analyzer
            // at INFO a WARN line is printed and a DEBUG line is not.
            if (
                (outputAnalyzerLevel.compareTo(textLevel) >= 0) &&
                filterAllowEcho
            ) {
                println(originalText)
            }

        }
        else {
            progressLogger.message(WarnMessage(UNKNOWN_INPUT_LINE, originalText))
        }

    }


    /**
     * Takes level, code and text from the sanitized map rather than parsing the raw line.
     */
    private fun echoJsonMessageIfNeeded(jsonDoc: String, map: Map<String, Any?>) {

        val logLevelKey = "log.level"
        // The default is the lambda itself, so a missing level ends up in the unknown-input branch
        val logLevelTxt = map.getOrDefault(logLevelKey) {
            ErrorCode.LoggerError.fail("Key $logLevelKey not found in $jsonDoc. expecting json doc with '$logLevelKey' key")
        }

        // Only a string level is accepted; a number or any other value is reported as unknown
        // input.
        if (logLevelTxt is String) {

            val level = Level.getLevel(logLevelTxt)
            // fail does not return, which is what lets level be used as non-null below; its
            // exception reaches the catch of process.
            if (level == null) {
                ErrorCode.LoggerError.fail("$logLevelTxt is not a Level in '$jsonDoc'")
            }

            val severity: Severity = parseSeverity(logLevelTxt, jsonDoc)

            // Missing code or text become empty strings; the text is the sanitized message placed
            // in the map by processJson.
            val code: String = map.getOrDefault("message.code", "").toString()
            val text: String = map.getOrDefault("message", "").toString()

            val message: Message = Message(
                severity = severity,
                code = code,
                text = text,
            )

            val filterAskDontEcho = filter?.collectIfNeeded(
                original = jsonDoc,
                format = LoggerFormat.JSON,
                msg = message,
            ) ?: false

            val filterAskToEcho = !filterAskDontEcho

            val levelIsOk = (outputAnalyzerLevel.compareTo(level) >= 0)

            if (levelIsOk && filterAskToEcho) {
                println(jsonDoc)
            }

        }
        else {
            progressLogger.message(WarnMessage(UNKNOWN_INPUT_LINE, jsonDoc))
        }

    }

    /**
     * fail never returns normally, so the null branch needs no return; its message names the key,
     * this class, the source and the keys that were present.
     */
    private fun getOrFail(map: Map<String, String>, key: String): String {

        val o = map[key]
        if (o == null) {
            ErrorCode.LoggerError.fail("Failed while searching key '$key' in ${this::class.java.canonicalName} for $source. Possible keys: ${map.keys}")
        }
        else {
            return o
        }

    }

    /**
     * Each decoded document type is passed here as JsonContextKeys, so all three provide the
     * context and component fields.
     */
    private fun toRalvoVelId(ctx: JsonContextKeys): RalvoVelId {
        return RalvoVelId(
            context = ctx.context,
            componentName = ctx.componentName,
            componentType = ctx.componentType
        )
    }

    /**
     * Only JSONException triggers the text fallback; decoding or lookup errors go up to process.
     */
    private fun processJson(jsonDoc: String) {

        try {

            val msgMapRaw = JSONObject(jsonDoc).toMap()

            // A missing message key is sanitized as the string "null", since toString is called on
            // the null value.
            val (newMsg, additionalData) = Sanitizer.sanitizerMessage(
                msg = msgMapRaw["message"].toString(),
                sanitizer = progressLogger.getSanitizer(),
            )

            // With Map plus the right side wins, so sanitizer data overrides raw keys of the same
            // name and the sanitized message overrides both.
            val msgMap = msgMapRaw
                .filter { it.key != "message" } +
                    additionalData +
                    mapOf("message" to newMsg)

            // Key checks use the sanitized map but decoding reads the raw jsonDoc text, so decoded
            // fields come from the unsanitized document; duration again takes precedence over
            // progress and stop.
            if (msgMap.keys.containsAll(DurationJsonDoc.mandatoryKeys)) {
                val durationJsonDoc = JB.decodeFromString<DurationJsonDoc>(jsonDoc)
                val ralvoVelId = toRalvoVelId(durationJsonDoc)
                registry.registerProgress(ralvoVelId, durationJsonDoc.duration)
                notifyCurrentProgress()
            }
            else if (msgMap.keys.containsAll(ProgressJsonDoc.mandatoryKeys)) {
                val progressJsonDoc = JB.decodeFromString<ProgressJsonDoc>(jsonDoc)
                val ralvoVelId = toRalvoVelId(progressJsonDoc)
                val progressStep = ProgressStep(progressJsonDoc.currentStep, progressJsonDoc.totalSteps)
                registry.updateProgress(ralvoVelId, progressStep)
                notifyCurrentProgress()
            }
            else if (msgMap.keys.containsAll(StoppedJsonDoc.mandatoryKeys)) {
                val stoppedJsonDoc = JB.decodeFromString<StoppedJsonDoc>(jsonDoc)

                if (stoppedJsonDoc.messageCode == "*stop*") {
                    val ralvoVelId = toRalvoVelId(stoppedJsonDoc)
                    registry.progressFinished(ralvoVelId)
                    notifyCurrentProgress()
                }
                else {
                    echoJsonMessageIfNeeded(jsonDoc, msgMap)
                }

            }
            else {
                echoJsonMessageIfNeeded(jsonDoc, msgMap)
            }

        }
        catch (e: JSONException) {
            // Invalid JSON is retried as text, so a "==> " progress line still registers under
            // JSON format.
            if (jsonDocError == 0) {
                progressLogger.debug("Not a valid JSON obj. in $source, while parsing: $jsonDoc")
            }
            jsonDocError++
            processText(jsonDoc)
        }

    }

    companion object {

        private const val UNKNOWN_INPUT_LINE = "URCI"

        /**
         * ignoreUnknownKeys lets the document classes decode lines carrying fields they do not
         * declare, and isLenient relaxes strict JSON syntax such as quoting.
         */
        val JB = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

        /**
         * Maps a level name to a Severity and fails, quoting the original line, when no mapping
         * exists.
         */
        fun parseSeverity(severityStr: String, originalText: String): Severity {
            return Severity.fromLevelOrElse(severityStr) {
                ErrorCode.LoggerError.fail("Unsupported severity '$severityStr' found in $originalText")
            }
        }

    }
}

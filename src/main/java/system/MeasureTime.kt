/*
 * Builds a timing summary from a log. Each line is parsed as a JSON document or as a plain text
 * entry and classified as a duration, progress, stopped or simple message. The completion epochs
 * of finished steps and ended subcomponents are written out as CSV. Text lines carry their fields
 * after "==> " as "key=value;..." pairs and are checked against the same mandatory key sets as the
 * JSON form. main reads the file named by its only argument and writes the result next to it with
 * ".csv" appended.
 */
package system

import logging.TimeAction
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import kotlin.system.exitProcess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import progress.model.DurationJsonDoc
import progress.model.JsonContextKeys
import progress.model.ProgressDuration
import progress.model.ProgressJsonDoc
import progress.model.ProgressStep
import progress.model.StoppedJsonDoc
import ralvovel.RalvoVel
import ralvovel.RalvoVelId

object MeasureTime {
    // Lists the completion epoch of each finished step or subcomponent as "name, epoch" lines, ordered by time
    fun analyzeLog(text: String) : String {
        // EpochReader is reset at the start of every analysis, so each call begins from its
        // initial state.
        EpochReader.reset()
        val messages = text.splitToLines().map {
            // The text parse is tried only when the JSON attempt yields null; a line that still
            // yields null reaches the else branch below and is dropped.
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
                            // The name is the text between "Subcomponent Ended: " and the next
                            // double quote, so a line containing Subcomponent Ended: Loader"
                            // yields Loader.
                            it.originalText.substringAfter("Subcomponent Ended: ").substringBefore("\"") to it.epoch
                        } else null
                        else -> null
                    }
                }.distinctBy { it.first }.sortedBy { it.second }
                .joinToString("\n") { it.first + ", " + it.second }
    }
}

private val JB = Json { ignoreUnknownKeys = true; isLenient = true }
private val codeRegex = Regex("""\[\S+]""")

/**
 * Splits on LF or CRLF and drops empty lines; lines holding only whitespace are kept.
 */
fun String.splitToLines() = split("\r?\n".toRegex()).filterNot { it.isEmpty() }

/** Parse an arbitrary log entry to see if it is one of the interesting types for performance analysis. */
fun analyzeTextMessage(txt: String): AnalyzedMessage {
    // The level is the last word before the first ": ", so for "D T INFO: text" the level string
    // is INFO.
    val levelSplit = txt.split(": ")[0].trim()
    val level = RalvoVel.stringToLvl(levelSplit.substringAfterLast(" "))

    val splits = txt.split("==> ")
    // The first two space-separated words before "==> " are read as date and time; a line with
    // fewer words throws.
    val dateAndTime = splits[0].split(" ")
    val epoch = TimestampText(dateAndTime[0], dateAndTime[1]).epoch()
    // Only a line with exactly one "==> " is read as a progress code; with zero or several it
    // becomes a simple message.
    return if (splits.size == 2) {
        val progressCode = splits[1].trim()
        val entryStrings = progressCode.split(";")
        // Turns "a=1;b=2" into {a=1, b=2}. Every entry needs an "=", text after a second "=" is
        // dropped, and a repeated key keeps its last value.
        val map = entryStrings.associate { it.split("=").let { it[0] to it[1] } }
        val ralvoVelId = map.toRalvoVelId()
        if (map.keys.containsAll(JsonContextKeys.mandatoryKeys)) {
            // Duration is checked before progress and stopped, so a line carrying several key sets
            // is classified as a duration message.
            if (map.keys.containsAll(DurationJsonDoc.mandatoryKeys)) {
                val d = map.getValue("duration")
                DurationMessage(level, ralvoVelId, txt, ProgressDuration.valueOf(d))
            } else if (map.keys.containsAll(ProgressJsonDoc.mandatoryKeys)) {
                val step = map.toProgressStep()
                // Progress messages built from text keep an empty original text, unlike the JSON
                // path.
                ProgressMessage(level, ralvoVelId, "", step, epoch)
            } else if (map.keys.containsAll(StoppedJsonDoc.mandatoryKeys) && map.getValue("message.code") == "*stop*") {
                StoppedMessage(level, ralvoVelId, txt)
            } else {
                SimpleMessage(level, ralvoVelId, txt, extractCode(txt), epoch)
            }
        } else {
            SimpleMessage(level, ralvoVelId, txt, extractCode(txt), epoch)
        }
    } else {
        // Lines without a progress code get the fixed id A, B, C.
        SimpleMessage(level, RalvoVelId("A", "B", "C"), txt, extractCode(txt), epoch)
    }
}

fun extractCode(txt: String): String? {
    val result = codeRegex.find(txt)
    // Strips the brackets from the first bracketed token without spaces, so "[E42] failed" gives
    // E42; with no such token the result is null.
    return result?.value?.drop(1)?.dropLast(1).takeIf { !it.isNullOrBlank() }
}

fun analyzeJsonMessage(jsonDoc: String): AnalyzedMessage {
    val map = try {
        // Every value must be a JSON primitive; a nested object or array throws, and the error is
        // rethrown with the document text appended.
        JB.decodeFromString(JsonElement.serializer(), jsonDoc).jsonObject.mapValues { it.value.jsonPrimitive.content }
    } catch (e: Exception) {
        throw RuntimeException("${e.message} -> $jsonDoc", e)
    }
    val ralvoVelId = map.toRalvoVelId()
    val level = RalvoVel.stringToLvl(map.getString("log.level"))
    val code = map["message.code"].takeIf { !it.isNullOrBlank() }
    val epoch = JB.decodeFromString<TimestampJson>(jsonDoc).epoch()
    return if (map.keys.containsAll(DurationJsonDoc.mandatoryKeys)) {
        val durationJsonDoc = JB.decodeFromString<DurationJsonDoc>(jsonDoc)
        DurationMessage(level, ralvoVelId, jsonDoc, durationJsonDoc.duration)
    } else if (map.keys.containsAll(ProgressJsonDoc.mandatoryKeys)) {
        val progressJsonDoc = JB.decodeFromString<ProgressJsonDoc>(jsonDoc)
        ProgressMessage(level, ralvoVelId, jsonDoc, ProgressStep(progressJsonDoc.currentStep, progressJsonDoc.totalSteps), epoch)
    } else if (map.keys.containsAll(StoppedJsonDoc.mandatoryKeys)) {
        val stoppedJsonDoc = JB.decodeFromString<StoppedJsonDoc>(jsonDoc)
        if (stoppedJsonDoc.messageCode == "*stop*") {
            StoppedMessage(level, ralvoVelId, jsonDoc)
        } else {
            SimpleMessage(level, ralvoVelId, jsonDoc, code, epoch)
        }
    } else {
        SimpleMessage(level, ralvoVelId, jsonDoc, code, epoch)
    }
}

private fun Map<String, String>.toRalvoVelId(): RalvoVelId {
    val context = getString("context")
    val componentName = getString("component.name")
    val componentType = getString("component.type")
    return RalvoVelId(context, componentName, componentType)
}

/**
 * A missing key reads as an empty string, so ids and levels never fail on absent fields.
 */
private fun Map<String, String>.getString(key: String) = get(key) ?: ""

/**
 * Parses millisecond-precision timestamps and interprets them in the system default time zone.
 */
fun createTimestampFormatter(): DateTimeFormatter = DateTimeFormatterBuilder()
    .appendPattern("yyyy-MM-dd HH:mm:ss.SSS")
    .toFormatter()
    .withZone(ZoneId.systemDefault())

fun main(args: Array<String>) {
    if (args.size != 1) {
        println("Usage: MeasureTime <path/to/logfile>")
        // Exits with status -1 when the argument count is not exactly one.
        exitProcess(-1)
    }
    val output = MeasureTime.analyzeLog(File(args[0]).readText())
    File(args[0] + ".csv").writeText(output)
}

private fun Map<String, String>.toProgressStep(): ProgressStep {
    // A missing step key throws NoSuchElementException, and a non-numeric value throws
    // NumberFormatException.
    val currentStep = getValue("step.current").toInt()
    val totalSteps = getValue("step.total").toInt()
    return ProgressStep(currentStep, totalSteps)
}

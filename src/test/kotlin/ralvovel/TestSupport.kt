package ralvovel

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.apache.logging.log4j.Level
import progress.model.ProgressDuration
import progress.view.PrettyProgressView
import ralvovel.RalvoVelFactory.Companion.progressBarLogBuilder
import ralvovel.RalvoVelFactory.Companion.subprocessLogBuilder
import system.LineProcessor
import system.PrintPolicy
import system.ShellCommandResult
import system.runProcess

/** Runs [block] with System.out sent to a buffer and returns what it printed. */
fun captureOut(block: () -> Unit): String {
    val old = System.out
    val buffer = ByteArrayOutputStream()
    System.setOut(PrintStream(buffer, true))
    try {
        block()
    } finally {
        System.setOut(old)
    }
    return buffer.toString()
}

/** Starts a JVM on the test classpath running [mainClass]. */
fun runJava(mainClass: String, vararg args: String, lineProcessor: LineProcessor = LineProcessor.silent): ShellCommandResult =
    (listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"), mainClass) + args)
        .runProcess(printPolicy = PrintPolicy.SUPPRESS, lineProcessor = lineProcessor)

/** A child process for the tests: "TEXT" or "JSON" logs a worker's progress, "bar" paints a bar and shuts it down. */
fun main(args: Array<String>) {
    if (args[0] == "bar") {
        val builder = progressBarLogBuilder("ctx", Level.DEBUG, viewer = PrettyProgressView(), profilerOn = false)
        builder.ralvoVelProgressNotifier("job", ProgressDuration.SHORT).notifyProgress(1, 2)
        builder.shutdown()
        return
    }
    val json = args[0] == "JSON"
    val notifier = subprocessLogBuilder("kid", Level.TRACE, formatInJson = json, profilerOn = false)
        .ralvoVelProgressNotifier("worker", ProgressDuration.SHORT)
    notifier.notifyProgress(1, 4)
    notifier.debug("debug line")
    notifier.warn("COL", "collected line")
    notifier.error("E9", "error line")
    println("no level here")
    if (json) subprocessLogBuilder("kid", Level.INFO, profilerOn = false).ralvoVel("legacy").info("text among json")
    notifier.progressFinished()
}

/*
 * Runs an external command and returns its exit code with every stdout and stderr line, each
 * tagged by stream, in one list inside a ShellCommandResult. The process runs on the IO
 * dispatcher. A child coroutine drains both pipes through their ReadBuffers while the caller waits
 * for the process to exit. After that coroutine finishes, one more drain picks up anything left
 * over. Both buffers are closed in a finally block. The String and List entry points block the
 * calling thread until the command finishes.
 */
package system

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

private fun shellCommandResult(process: Process, lines: MutableList<Pair<StdStream, String>>, crashIfFail: Boolean): ShellCommandResult {
    return ShellCommandResult(process.exitValue(), lines).checkCrash(crashIfFail)
}

private fun startProcess(command: List<String>, workingDir: File): Process {
    return ProcessBuilder()
        .directory(workingDir)
        .redirectOutput(ProcessBuilder.Redirect.PIPE)
        .redirectError(ProcessBuilder.Redirect.PIPE)
        .command(command)
        .start()
}

private fun extractStreams(
    output: ReadBuffer,
    collectOut: MutableList<Pair<StdStream, String>>,
    error: ReadBuffer
) {
    // Both reads run on every pass, so a true result from stdout never skips the stderr read. The
    // loop ends only when neither read returns true.
    do {
        val i = output.read(collectOut)
        val e = error.read(collectOut)
    } while (i || e)
}

suspend fun runProcessSuspend(
    command: List<String>,
    workingDir: File,
    printPolicy: PrintPolicy = PrintPolicy.ROLLING,
    crashIfFail: Boolean,
    lineProcessor: LineProcessor,
): ShellCommandResult {

    return withContext(Dispatchers.IO) {
        val process = startProcess(command, workingDir)

        val collectOut = mutableListOf<Pair<StdStream, String>>()
        val output = ReadBuffer(StdStream.OUT, process, process.inputStream, printPolicy, lineProcessor)
        // The caller's lineProcessor applies only to stdout, and stderr lines are always passed to
        // echoToStderr.
        val error = ReadBuffer(StdStream.ERR, process, process.errorStream, printPolicy, LineProcessor.echoToStderr)

        try {
            val reader = async {
                extractStreams(output, collectOut, error)
            }
            // The async reader keeps emptying the pipes during this wait, so a chatty process does
            // not stall on a full pipe buffer.
            process.waitFor()
            reader.await()
            // This second drain collects output that was still buffered when the reader loop
            // ended.
            extractStreams(output, collectOut, error)
            // Calling exitValue is valid here because waitFor has returned. If checkCrash throws
            // CommandException, the finally block still closes both buffers.
            shellCommandResult(process, collectOut, crashIfFail)
        } finally {
            output.close()
            error.close()
        }
    }
}

fun List<String>.runProcess(
    workingDir: File = FileTools.cwd,
    printPolicy: PrintPolicy = PrintPolicy.ROLLING,
    crashIfFail: Boolean = false,
    lineProcessor: LineProcessor
): ShellCommandResult {
    val command = this
    // runBlocking holds the caller's thread for the whole run, including the wait for the process.
    return runBlocking {
        runProcessSuspend(command, workingDir, printPolicy, crashIfFail, lineProcessor)
    }
}

fun String.runProcess(
    workingDir: File = FileTools.cwd,
    printPolicy: PrintPolicy = PrintPolicy.ROLLING,
    crashIfFail: Boolean = false,
    lineProcessor: LineProcessor = LineProcessor.silent
): ShellCommandResult {
    // OSTools.createCommand turns the string into an argument list, which is then run through the
    // List overload.
    return OSTools.createCommand(this).runProcess(workingDir, printPolicy, crashIfFail, lineProcessor)
}

fun String.runShellToString(
    workingDir: File = FileTools.cwd,
    printPolicy: PrintPolicy = PrintPolicy.ROLLING,
    crashIfFail: Boolean = false,
    lineProcessor: LineProcessor = LineProcessor.silent
): String {
    // Only stdout lines are returned, joined with newlines, and any stderr output is dropped.
    return runProcess(workingDir, printPolicy, crashIfFail, lineProcessor).outputText
}

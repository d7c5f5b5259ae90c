/*
 * Runs a fixed command plus per-call parameters through runProcess. Defaults for print policy,
 * failure handling and working directory are set at construction. Batch commands get ".bat" on
 * Windows. Local commands are prefixed with the working directory or "./".
 */
package system

import java.io.File

class ExternalCommand(
    command: Array<String>,
    val defaultPrintPolicy: PrintPolicy = PrintPolicy.ROLLING,
    val defaultCrashIfFail: Boolean = false,
    val local: Boolean = false,
    val isBatch: Boolean = false,
    val defaultWorkingDir: File = FileTools.cwd,
) {
    /**
     * Applied once here; cmd's local prefix is added on top. For example, a local batch "build" on
     * Windows becomes "<dir>\build.bat".
     */
    private val command = if (isBatch && OSTools.isWindows) {
        command.asList().changeFirst { "$it.bat" }
    } else
        command.asList()

    private fun List<String>.changeFirst(func: (String) -> String): List<String> {
        return listOf(func(first())) + drop(1)
    }

    fun run(
        params: Array<String>,
        workingDir: File = defaultWorkingDir,
        printPolicy: PrintPolicy = defaultPrintPolicy,
        crashIfFail: Boolean = defaultCrashIfFail,
        lineProcessor: LineProcessor = LineProcessor.silent,
    ): ShellCommandResult = cmd(workingDir, params).runProcess(
        workingDir, printPolicy, crashIfFail, lineProcessor
    )

    /**
     * Unlike run, this suppresses printing by default. It returns the chosen stream's lines joined
     * with newlines.
     */
    fun runToString(
        params: Array<String>,
        workingDir: File = defaultWorkingDir,
        printPolicy: PrintPolicy = PrintPolicy.SUPPRESS,
        crashIfFail: Boolean = defaultCrashIfFail,
        lineProcessor: LineProcessor = LineProcessor.silent,
        stream: StdStream = StdStream.BOTH
    ): String {
        return run(
            params,
            workingDir,
            printPolicy,
            crashIfFail,
            lineProcessor
        ).lines(stream).joinToString("\n")
    }

    /**
     * For example, on Linux a local "tool" with params ["-v"] becomes ["./tool", "-v"].
     */
    fun cmd(workingDir: File, params: Array<String>) =
        (if (!local) command
        else if (OSTools.isWindows)
            command.changeFirst { "$workingDir\\$it" }
        else
            command.changeFirst { "./$it" })
            .plus(params.asList())

    /**
     * Uses every constructor default and returns only the stdout lines.
     */
    fun runToLines(vararg args: String) = run(arrayOf(*args)).outputLines
    fun run(args: List<String>) = run(args.toTypedArray())
}

/*
 * Holds a command's exit code and its stream-tagged lines in arrival order. The filtered line
 * lists are built lazily and cached. The text forms are joined again on every access.
 */
package system

data class ShellCommandResult(
    val exitValue: Int,
    val lines: List<Pair<StdStream, String>>,
) {
    val outputLines by lazy {
        lines(StdStream.OUT)
    }
    val errorLines by lazy {
        // Only errorLines drop blank lines. For [(OUT,""),(ERR," "),(ERR,"x")], outputLines is
        // ["", ] with one empty entry and errorLines is ["x"].
        lines(StdStream.ERR, removeEmpty = true)
    }
    val allLines by lazy {
        lines(StdStream.BOTH)
    }
    val outputText: String get() {
        return outputLines.joinToString("\n")
    }
    val errorText: String get() {
        return errorLines.joinToString("\n")
    }
    val allText: String get() {
        return allLines.joinToString("\n")
    }

    /**
     * Returns this, so it can be chained. It throws only when crashIfFail is set and the exit code
     * is nonzero.
     */
    fun checkCrash(crashIfFail: Boolean): ShellCommandResult {
        if (crashIfFail && exitValue != 0) {
            throw CommandException(this)
        }
        return this
    }

    fun lines(stream: StdStream = StdStream.BOTH, removeEmpty: Boolean = false): List<String> {
        return lines
            .filterNot { streamAndLine ->
                removeEmpty && streamAndLine.second.isBlank()
            }
            .filter { (lineStream, _) ->
                (stream == StdStream.BOTH || lineStream == stream)
            }
            .map { (_, line) -> line }
    }
}

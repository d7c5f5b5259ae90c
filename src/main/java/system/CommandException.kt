/*
 * Wraps a failed ShellCommandResult in an unchecked exception whose message names the command and
 * exit code; the getters read straight from that result.
 */
package system

data class CommandException(val shellCommandResult: ShellCommandResult) : RuntimeException(
    shellCommandResult.exceptionText()
) {
    val exitValue: Int
        get() = shellCommandResult.exitValue
    val outputText: String
        get() = shellCommandResult.outputText
    val errorText: String
        get() = shellCommandResult.errorText

    companion object {
        private fun outstring(header: String, content: List<String>): String {
            // A blank stream yields an empty string, so it adds no header to the message.
            return content.joinToString("\n").takeIf { it.isNotBlank() }?.let {
                "$header=\n$it\n"
            } ?: ""
        }

        fun ShellCommandResult.exceptionText(): String =
            "Failed to run ${this}. Exit Code= ${exitValue}\n" +
                    outstring("STDOUT", outputLines) +
                    outstring("STDERR", errorLines)
    }
}

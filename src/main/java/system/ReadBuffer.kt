/*
 * Polls one output stream of a running process a line at a time. Each line goes to a
 * LineProcessor, is optionally echoed to the console, and is appended with its stream tag to a
 * shared collector. read returns true while the caller should keep polling, and false once the
 * stream is drained after the process exited.
 */
package system

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

internal class ReadBuffer(
    var std: StdStream,
    val process: Process,
    inputStream: InputStream,
    val printPolicy: PrintPolicy,
    val lineProcessor: LineProcessor
) {
    private var lastLine = ""
    private val reader = BufferedReader(InputStreamReader(inputStream))
    private val lineEnd = if (printPolicy == PrintPolicy.ROLLING) "\r" else "\n"
    private val s = inputStream
    private var eof = false

    fun close() {
        reader.close()
    }

    fun read(collector: MutableList<Pair<StdStream, String>>): Boolean {
        if (eof) return false
        // Liveness is taken before ready(), so output written just before the process ended is
        // still read.
        val alive = process.isAlive
        return if (reader.ready()) {
            val line = reader.readLine()
                .replace("\n", " ")
                .replace("\r", "")
            if (line.isNotBlank())
                lineProcessor.process(line)

            val oldLen = lastLine.length
            if (printPolicy != PrintPolicy.SUPPRESS) {
                // Pads with spaces to overwrite a longer previous line: after a 10-character line,
                // a 4-character line gets 10-4+1 = 7 spaces.
                val diff = oldLen - line.length + 1
                print("\r$line${" ".repeat(diff.coerceAtLeast(0))}$lineEnd")
            }
            lastLine = line
            collector.add(std to line)
            true
        } else if (alive) {
            Thread.sleep(1)
            true
        } else {
            eof = true
            false
        }
    }
}

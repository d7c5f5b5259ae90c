/*
 * Unix side of OSToolsImpl: commands are wrapped in bash -c, chmod runs the chmod binary and
 * echoes its output, and homes sit under /home.
 */
package system

import java.io.File

internal class OSUnix : OSToolsImpl {
    override val rootHome = File("/home")
    override val scriptPrefix = "#!/bin/bash\n\n"
    override fun chmod(file: File, mask: String) {
        listOf("chmod", mask, file.absolutePath).runProcess(lineProcessor = LineProcessor.echo)
    }

    override fun createCommand(command: String): List<String> = listOf("bash", "-c", command)
}

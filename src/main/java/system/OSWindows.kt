package system

import java.io.File

internal class OSWindows : OSToolsImpl {
    /**
     * This is the drive that mountHome maps the network home share to.
     */
    override val rootHome = File("H:/")
    override val scriptPrefix = "@echo off\n\n"
    override fun chmod(file: File, mask: String) {
        // no need to set process execution bit.
    }

    override fun createCommand(command: String): List<String> = listOf("cmd.exe", "/c", command)
}

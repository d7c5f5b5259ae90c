/*
 * Detects Windows from the os.name property and picks an OSWindows or OSUnix implementation once;
 * script prefixes, shell command lists, chmod and the root home all go through it. Reading either
 * lazy home property for the first time also triggers the home-share mount. ping runs the
 * platform's ping command silently and checks its output for three replies.
 */
package system

import java.io.File
import system.MiscellaneousTools.ifTrue

/**
 * Utilities to access and work with runtime environments
 */
object OSTools {
    val isWindows = System.getProperty("os.name").lowercase().contains("win")

    private val impl: OSToolsImpl = when {
        isWindows -> OSWindows()
        else -> OSUnix()
    }

    /**
     * The root home is taken before mounting. Reading userHomeDirectory later runs mountHome a
     * second time.
     */
    val rootHome by lazy {
        val result = impl.rootHome
        mountHome()
        return@lazy result
    }

    val userHomeDirectory by lazy {
        val result = File(System.getProperty("user.home"))
        mountHome()
        return@lazy result
    }

    // On Windows, maps the network home share to drive H: when the file server is reachable
    private fun mountHome() =
        (isWindows && ping("storage.example")).ifTrue {
            "net use h: \"\\\\storage.example\\Unix Home\"".runProcess()
        }

    /**
     * Walks up from startingDir through its parents and returns the first directory holding a
     * .gitignore. If none is found up to the filesystem root, startingDir itself is returned.
     */
    fun projectRoot(startingDir: File = FileTools.cwd): File {
        return generateSequence(startingDir) { it.parentFile }
            .firstOrNull { it.resolve(".gitignore").exists() }
            ?: startingDir
    }

    val onSSIDomain: Boolean by lazy { ping("storage.example") }

    /**
     * The receiver is the Windows value, so "a".orUnix("b") gives "a" on Windows and "b"
     * elsewhere.
     */
    fun <T> T.orUnix(unix: T) = if (isWindows) this else unix

    fun File.writeScriptOSAware(text: String) {writeText(impl.scriptPrefix + text) }
    fun createCommand(command: String) = impl.createCommand(command)

    /**
     * Windows uses -w 200 (milliseconds) and -n 3, while Unix uses -W 2 (seconds) and -c 3. The
     * result is true only when all three replies arrive, matched on the platform's summary text.
     */
    fun ping(hostName: String) = listOf("ping", "-w", "200", "-n", "3", hostName)
        .orUnix(listOf("ping", "-W", "2", "-c", "3", hostName))
        .runProcess(
            printPolicy = PrintPolicy.SUPPRESS,
            lineProcessor = LineProcessor.silent
        ).allText.contains("Received = 3".orUnix("3 received"))


    /**
     * The Int 777 becomes the string "777", which chmod reads as an octal mode. On Windows this
     * does nothing.
     */
    fun File.chmod(mask : Int = 777): File {
        impl.chmod(this, mask.toString())
        return this
    }

    fun File.chmod(mask : String): File {
        impl.chmod(this, mask)
        return this
    }
}

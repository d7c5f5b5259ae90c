/*
 * Platform hooks that OSTools delegates to: script header, home root, shell wrapping and chmod.
 */
package system

import java.io.File

internal interface OSToolsImpl {
    val scriptPrefix : String
    val rootHome: File
    fun createCommand(command: String): List<String>
    fun chmod(file: File, mask: String)
}

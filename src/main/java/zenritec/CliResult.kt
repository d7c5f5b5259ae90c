/*
 * Holds a parsed command, its flag values and any network entries.
 */
package zenritec

data class CliResult(
    val command: String,
    val dictionary: Map<String, String>,
    val networks: List<Map<String, String>> = listOf()
)

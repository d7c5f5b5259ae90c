package zenritec

import java.nio.file.Files
import java.nio.file.Paths
import system.OSTools

/**
 * Utility object for managing and validating CLI flags.
 *
 * This object centralizes logic for identifying flag types, parsing arguments,
 * and validating inputs against a [FlagConfig] definition.
 */
internal object FlagUtils {
    internal const val DOUBLE_DASH_PREFIX = "--"
    /**
     * Shares the "--" prefix with DOUBLE_DASH_PREFIX, so every prefix check tests this one first.
     */
    internal const val NEGATE_PREFIX = "--no-"
    internal const val DASH_PREFIX = "-"
    internal const val EQUALS_SEPARATOR = "="
    /**
     * Internal key that removeCfgFlag drops from the parsed results.
     */
    internal const val CFG_FLAG = zenritec.CFG_FLAG

    /**
     * Checks if a string represents a negated boolean flag (e.g., --no-verbose).
     */
    fun String.isNegateFlag(): Boolean = startsWith(NEGATE_PREFIX)

    /**
     * Checks if a string represents a standard double-dash flag (e.g., --env).
     */
    fun String.isDoubleDashFlag(): Boolean =
        startsWith(DOUBLE_DASH_PREFIX) && !isNegateFlag()

    /**
     * Checks if a string represents a single-dash shorthand flag (e.g., -e).
     */
    fun String.isSingleDashFlag(): Boolean =
        startsWith(DASH_PREFIX) && !isNegateFlag() && !isDoubleDashFlag()

    /**
     * Determines if this string, when treated as a flag name, is a TOGGLE type in the config.
     */
    fun String.isToggleByCfg(flagsConfig: Map<String, FlagConfig>) =
        flagsConfig[extractFlag(this)]?.type?.equals("TOGGLE", true) ?: false

    /**
     * Determines if this string, when treated as a flag name, is a TEXT type in the config.
     */
    fun String.isTextFlag(flagsConfig: Map<String, FlagConfig>) =
        flagsConfig[extractFlag(this)]?.type?.equals("TEXT", true) ?: false

    /**
     * Determines if this string, when treated as a flag name, is an ENUM type in the config.
     */
    fun String.isEnumFlag(flagsConfig: Map<String, FlagConfig>) =
        flagsConfig[extractFlag(this)]?.type?.equals("ENUM", true) ?: false

    /**
     * Checks if the string representation of the flag expects a subsequent value.
     *
     * @param flagsConfig Map of flag configurations.
     */
    fun String.valueIsExpectedByCfg(flagsConfig: Map<String, FlagConfig>) =
        isTextFlag(flagsConfig) || isEnumFlag(flagsConfig)

    /**
     * Removes standard flag prefixes (--no-, --, or -) from the string.
     */
    fun removeFlagPrefix(arg: String): String {
        // "--no-" also starts with "--", so negation is matched first. "--no-verbose" yields
        // "verbose", not "no-verbose".
        return when {
            arg.isNegateFlag() -> arg.removePrefix(NEGATE_PREFIX)
            arg.isDoubleDashFlag() -> arg.removePrefix(DOUBLE_DASH_PREFIX)
            // Reached only for a lone dash, so "--env" is never stripped to "-env".
            arg.isSingleDashFlag() -> arg.removePrefix(DASH_PREFIX)
            else -> arg
        }
    }

    /**
     * Checks if the flag string contains an embedded value (e.g., --flag=value).
     */
    fun String.containsValue() = contains(EQUALS_SEPARATOR) && substringAfter(EQUALS_SEPARATOR).isNotBlank()

    /**
     * Cleans an argument value by removing equals separators and surrounding whitespace.
     */
    fun cleanValue(value: String): String =
        if (!value.contains(EQUALS_SEPARATOR) && !value.startsWith(EQUALS_SEPARATOR)) value
        else value.substringAfter(EQUALS_SEPARATOR).trim()

    /**
     * Extracts the raw flag name from a CLI argument string.
     *
     * @throws ZenritecException if the flag prefix usage is inconsistent (e.g., multi-character short flags).
     */
    fun extractFlag(arg: String): String {
        // The value is cut off before the prefix is stripped, so "--env=prod" becomes "--env" and
        // then "env".
        val flag = removeFlagPrefix(
            arg.substringBefore(EQUALS_SEPARATOR).trim()
        )
        // Single-dash aliases must be exactly one character and double-dash names at least two, so
        // "-ab" and "--e" throw. Negated flags are not length-checked. The test uses the raw arg,
        // so "-e=x" passes.
        if (
            (arg.isSingleDashFlag() && flag.length != 1) ||
            (arg.isDoubleDashFlag() && flag.length < 2)
        ) {
            throw ZenritecException("Invalid flag usage for flag '$flag'. Please verify you are using '-' for aliases and '--' for primary flags.")
        }
        return flag
    }

    /**
     * Determines if the given string is any type of flag (starts with - or --).
     */
    fun String.isFlag() = isSingleDashFlag() || isDoubleDashFlag() || isNegateFlag()

    /**
     * Validates a command-line flag value against its defined [FlagConfig], looked up by the flag name.
     *
     * Performs the following checks based on the config's `type`:
     * 1. **DIR**: On Windows, checks if the value can be parsed as an OS path, and no more.
     * 2. **FILE**: Checks the provided value ([value]) against the file rules of the config.
     *    - If [FlagConfig.fileExtension] is defined, the file must end with that extension.
     *    - If [FlagConfig.fileMustExist] is `true`, the file must exist on the filesystem.
     * 3. **ENUM**: Checks if the provided value is included in the flag's allowed list of values (case-insensitive).
     *    - If the flag is a command (commands are stored internally as flags), the error message will report
     *      'Unrecognized command'. Otherwise, report 'flag'.
     * 4. **TOGGLE**: Checks if the value is "true" or "false", case-insensitive.
     * 5. Other types are not validated.
     *
     * @param flag The flag being evaluated.
     * @param value The string value of the flag, provided by the user (e.g., a file path or a mode selection).
     * @param flagsConfig Map of flag configurations.
     * @return `null` if no configuration exists for [flag].
     * @throws ZenritecException if a FILE value fails its checks.
     * @throws IllegalArgumentException if a DIR, ENUM or TOGGLE value fails its checks.
     */
    fun validateFlagValue(flag: String, value: String, flagsConfig: Map<String, FlagConfig>) =
        validateFlagValue(flagsConfig[flag], flag, value)

    /**
     * Validates a command-line flag value against its defined [FlagConfig].
     *
     * @param flagConfig The flag configuration object defining the flag's type and rules.
     * @param flag The flag being evaluated.
     * @param value The string value of the flag, provided by the user (e.g., a file path or a mode selection).
     */
    fun validateFlagValue(flagConfig: FlagConfig?, flag: String, value: String) = flagConfig?.run {

        // Type names are matched case-insensitively. A type that is not a FlagType name makes
        // valueOf throw IllegalArgumentException.
        when (FlagType.valueOf(type.uppercase())) {
            FlagType.DIR -> {
                // Only checks that the string parses as a path, and only on Windows. Whether the
                // directory exists is never checked.
                if (OSTools.isWindows && runCatching { Paths.get(value) }.isFailure) {
                    throw IllegalArgumentException("Invalid directory path '$value' for flag '$flag'")
                }
            }

            FlagType.FILE -> {
                // Check Extension
                fileExtension?.let { ext ->
                    if (!value.endsWith(ext))
                        // The suffix match is literal and case-sensitive, so "data.JSON" fails a
                        // ".json" rule.
                        throw ZenritecException("flag '$flag' requires extension '$ext'")
                }

                // Check Existence (conditionally)
                if (fileMustExist) {
                    val path = Paths.get(value)
                    // Files.exists also returns false when existence cannot be determined, and a
                    // directory at the path counts as existing.
                    if (!Files.exists(path))
                        throw ZenritecException("file $value doesn't exist")
                }
            }

            FlagType.ENUM -> {
                // Both sides are lowercased, so "Prod" matches an allowed "prod".
                val validValues = values.map { it.lowercase() }
                if (value.lowercase() !in validValues) {
                    val errorMsg = when {
                        // Commands are stored as flags, so a bad command gets its own message.
                        // That message lists the lowercased values, while the flag message lists
                        // the values as configured.
                        with(Zenritec) { flag.isCommand() } -> {
                            "Unrecognized command '$value'. Available commands are: ${validValues.joinToString(", ")}"
                        }

                        else -> {
                            "Invalid value: '$value' for flag '$flag'. Allowed values: $values"
                        }
                    }
                    throw IllegalArgumentException(errorMsg)
                }
            }

            FlagType.TOGGLE -> {
                // Only the literal words true or false in any case pass. "yes" and "1" are
                // rejected.
                if (value.lowercase() != "true" && value.lowercase() != "false") {
                    throw IllegalArgumentException("$flag must be boolean: either 'true' or 'false', but got '$value'")
                }

            }

            else -> {}
        }
    }

    /**
     * Filters the provided flag configurations to find and return only those flags that have a non-null
     * [FlagConfig.default] value.
     *
     * @param flagsConfig A map containing the [FlagConfig] objects to be analyzed.
     * @return A filtered map containing only flags where the [FlagConfig.default] property is not null.
     */
    fun defaultFlags(flagsConfig: Map<String, FlagConfig>) =
        flagsConfig.filter { it.value.default != null }

    /**
     * Maps each flag that has a non-null [FlagConfig.default] to that default value.
     */
    fun getDefaultValuesMap(flagsConfig: Map<String, FlagConfig>) =
        flagsConfig.filter { (it.key in flagsConfig.keys && it.value.default != null) }
            .mapValues { it.value.default!! }

    /**
     * Removes the special internal [CFG_FLAG] entry from the results map.
     *
     * @param resultArgs The map containing the final parsed arguments (Flag Key -> Value).
     * @return The map with the [CFG_FLAG] entry removed.
     */
    fun removeCfgFlag(resultArgs: Map<String, String>) = resultArgs.minus(CFG_FLAG)
}

/*
 * Parses a command-line argument array against flag configs loaded at construction. parseArgs
 * groups the raw args, takes a leading bare word as the command and turns each group into a
 * key/value pair. A file named by the cfg flag can add more values. The pairs then go through a
 * fixed chain of checks, merges, alias mapping and defaults, and any failure throws
 * ZenritecException.
 */
package zenritec

import java.nio.file.Path
import zenritec.FlagUtils.cleanValue
import zenritec.FlagUtils.containsValue
import zenritec.FlagUtils.getDefaultValuesMap
import zenritec.FlagUtils.isFlag
import zenritec.FlagUtils.isNegateFlag
import zenritec.FlagUtils.isToggleByCfg
import zenritec.FlagUtils.removeCfgFlag
import zenritec.FlagUtils.validateFlagValue
import zenritec.FlagUtils.valueIsExpectedByCfg
import system.MiscellaneousTools.fixIf

const val CFG_FLAG = "cfg"
const val LOGGER_CFG = "/logger-cli-config.json"

class Zenritec(path: Path) {
    
    /**
     * Entries from the bundled logger resource override same-named flags from the file at path,
     * since the logger map is merged as the priority side.
     */
    private val flagMap = getFlagsCfgWithLogger(path)
    
    /**
     * Looks up a config by primary name or any alias; if two flags claim one name, the later entry
     * in flagMap wins.
     */
    private val flagsConfig = flagMap.flatMap { (flag, config) ->
        listOf(flag to config) + config.aliases.map { it to config }
    }.toMap()
    
    /**
     * Strips '=' and whitespace from both ends, so '--out=' becomes '--out'.
     */
    private fun String.trimEqual() = this.trim { it == '=' || it.isWhitespace() }
    /**
     * Values lose only leading '=', so '=a=' becomes 'a='.
     */
    private fun String.trimEqualFirst() = this.trimEnd().trimStart { it == '=' || it.isWhitespace() }
    
    // Main parse function
    fun parseArgs(args: Array<String>): CliResult {
        // Any of these disables the command requirement and the mandatory-flag check.
        val isHelpOrVersion = args.any { it == "--help" || it == "-h" || it == "--version" }
        
        // Each flag opens a new group and the non-flag args after it join that group, e.g.
        // ['build','--out','dir'] gives [['build'],['--out','dir']].
        val splitArgs = args.fold(listOf<MutableList<String>>()) { acc, a ->
            if (!a.isFlag() && acc.isNotEmpty()) {
                acc.last().add(a.trimEqualFirst())
                acc
            } else acc + listOf(mutableListOf(a.trimEqual()))
        }
        
        val commandFlag = flagsConfig[COMMAND]
        
        // A leading non-flag group must hold exactly one word, which becomes the lowercased
        // command; 'build x' is rejected as unexpected.
        val commandFromCli = splitArgs.firstOrNull()?.let { list ->
            if (list.first().isFlag()) null
            else list.takeIf { it.size == 1 }?.first()?.lowercase() ?: unexpected(list)
        }
        
        // A CLI command needs a configured command flag and must pass its validation; otherwise
        // the flag's default is used, and if that flag has no default the command is required.
        val command = when {
            isHelpOrVersion -> ""
            commandFromCli != null -> commandFromCli.let { cliValue ->
                if (commandFlag == null) unexpected(listOf(cliValue))
                validateFlagValue(commandFlag, COMMAND, cliValue)
                cliValue
            }
            else -> if (commandFlag == null) "" else commandFlag.default ?: throw ZenritecException("No command provided")
        }
        
        // The first group is skipped only when it was taken as the command.
        val drop = if (isHelpOrVersion || commandFromCli == null) 0 else 1
        // associate keeps the last pair, so a repeated flag takes its final value.
        val resultArgs = splitArgs.drop(drop).associate { handleFlags(it) }
        
        val cliResultFromCfg = handleCfgFlag(resultArgs[CFG_FLAG], command)
        
        // Order matters: unknown keys are checked before cfg-file values merge in, CLI values beat
        // cfg-file values, and aliases become primary names before defaults and mandatory checks
        // run.
        return CliResult(
            command = command,
            dictionary = removeCfgFlag(resultArgs)
                .addCommand(command)
                .checkUnknownCliParams()
                .mergeWithPriority(cliResultFromCfg.dictionary)
                .verifyFinalFlagValues()
                .mapAliasesToPrimaryFlags()
                .assignDefaultToMissingFlags()
                .verifyMandatoryFlagsPresent(!isHelpOrVersion),
            networks = cliResultFromCfg.networks,
        )
    }
    
    /**
     * A non-blank path loads a whole CliResult, but parseArgs uses only its dictionary and
     * networks.
     */
    private fun handleCfgFlag(cfgPath: String?, command: String): CliResult {
        cfgPath
            ?.takeIf { it.isNotBlank() }
            ?.let { JsonUtils.getCliResultFromCfgFile(it) }
            ?.let { return it }
        
        return CliResult(command, emptyMap(), emptyList())
    }
    
    private fun Map<String, String>.addCommand(command: String): Map<String, String> {
        return fixIf(!command.isBlank()) {
            this + (COMMAND to command)
        }
    }
    
    /**
     * If both an alias and its primary are present, the entry iterated later wins.
     */
    private fun Map<String, String>.mapAliasesToPrimaryFlags(): Map<String, String> {
        // Precompute alias-to-primary mapping
        val aliasToFlag = flagMap.flatMap { (flag, config) ->
            config.aliases.map { alias -> alias to flag }
        }.toMap()
        
        return this.entries.associate { (key, value) ->
            val primaryKey = aliasToFlag[key] ?: key
            primaryKey to value
        }
    }
    
    /**
     * count is how many items of the group were consumed, and leftovers are rejected. For a
     * non-toggle flag, ['--out','a','b'] gives "unexpected value 'b' after '--out a'". A bare flag
     * yields 'true', or 'false' when negated, and flags that expect a value then reject it.
     */
    private fun handleFlags(arg: List<String>): Pair<String, String> {
        
        val a = arg.first()
        val flag = FlagUtils.extractFlag(a)
        
        val (value, count) = when {
            a.containsValue() -> {
                val value = cleanValue(a)
                value to 1
            }
            arg.size == 1 -> {
                val value = if (a.isNegateFlag()) "false" else "true"
                value to 1
            }
            !a.isToggleByCfg(flagsConfig) -> {
                val value = arg[1]
                value to 2
            }
            else -> unexpected(arg, 1)
        }
        
        if (count < arg.size) {
            unexpected(arg, count)
        }
        
        if (flag.isToggleByCfg(flagsConfig) && a.containsValue()) {
            throw ZenritecException("$flag is Toggle and can't have a value")
        }
        
        if (flag.valueIsExpectedByCfg(flagsConfig)){
            if (a.isNegateFlag()) throw ZenritecException("Cannot negate non toggle flag '$flag'")
            else if (count == 1 && !a.containsValue()) {
                throw ZenritecException("Flag '$flag' requires a value")
            }
        }
        
        validateFlagValue(flag, value, flagsConfig)
        
        return flag to value
    }
    
    private fun Map<String,String>.assignDefaultToMissingFlags(): Map<String, String> {
        val defaultFlags = getDefaultValuesMap(flagMap)
        
        return this.mergeWithPriority(defaultFlags)
    }
    
    private fun Map<String, String>.checkUnknownCliParams(): Map<String, String> {
        // Unknown keys are ignored unless the configured switch defaults to 'false'. A CLI value
        // of exactly 'true' ignores them, and any other value enforces the check.
        val ignoreUnknown = if (flagsConfig[IGNORE_UNKNOWN]?.default?.lowercase() == "false") false else true
        val ignoreFlagUnknown = (this[IGNORE_UNKNOWN]?.let { it == "true" } ?: ignoreUnknown)
        // The switch itself is removed so later steps never see it.
        val dictionary = this.filterKeys { it != IGNORE_UNKNOWN}
        
        if (!ignoreFlagUnknown) {
            val unknown = dictionary.filterNot { it.key in flagsConfig }
            if (unknown.isNotEmpty()) throw ZenritecException("Unknown cli params: ${unknown.keys.joinToString(", ")}")
        }
        return dictionary
    }
    
    private fun Map<String,String>.verifyFinalFlagValues(): Map<String, String> {
        forEach { (key, value) ->
            validateFlagValue(flagsConfig[key], key, value)
        }
        return this
    }
    
    private fun getFlagsCfgWithLogger(path: Path) : Map<String, FlagConfig> {
        val loggerCfg = JsonUtils.readJsonFromResource<Map<String, FlagConfig>>(LOGGER_CFG)
        
        val cfg = JsonUtils.readJsonFromPath<Map<String, FlagConfig>>(path)
        
        return loggerCfg.mergeWithPriority(cfg)
    }
    
    /**
     * This runs after alias mapping, so a mandatory flag given by alias counts as present.
     */
    private fun Map<String,String>.verifyMandatoryFlagsPresent(requiredParams: Boolean = true): Map<String, String> {
        if (requiredParams){
            flagMap.filter { it.value.mandatory }.forEach { (key, _) ->
                if (key !in this) throw ZenritecException("missing mandatory flag: '$key'")
            }
        }
        return this
    }
    
    companion object {
        
        const val COMMAND = "command"
        const val IGNORE_UNKNOWN = "ignore-unknown-cli"
        
        fun String.isCommand() = this == COMMAND
        
        /**
         * Splits args at pos into the unexpected tail and the context before it.
         */
        private fun unexpected(args: List<String>, pos: Int): Nothing {
            unexpected(args.drop(pos), args.take(pos))
        }
        
        private fun unexpectedStrOf(strList: List<String>, prefix: String): String {
            return strList.takeIf { it.isNotEmpty() }?.let {
                "$prefix '${it.joinToString(" ")}'"
            } ?: ""
        }
        
        /**
         * E.g. value ['x'] after ['--v'] gives "unexpected value 'x' after '--v'".
         */
        private fun unexpected(value: List<String>, after: List<String> = emptyList()): Nothing {
            throw ZenritecException("unexpected value"
                .plus(unexpectedStrOf(value, ""))
                .plus(unexpectedStrOf(after, " after"))
            )
        }
        
        /**
         * E.g. {a=1} merged with fallback {a=2, b=3} gives {a=1, b=3}.
         */
        fun <K, V> Map<K, V>.mergeWithPriority(fallbackMap: Map<K, V>): Map<K, V> {
            return fallbackMap + this //this has the priority when adding to final fallback map
        }
    }
}

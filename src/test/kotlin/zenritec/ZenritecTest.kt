/*
 * Exercises the command-line parser built from a JSON flag config that is written into a temporary
 * directory. The config declares an ENUM command flag plus enum, toggle, text and file flags with
 * aliases and defaults, and parse wraps its varargs into the array parseArgs expects. One test
 * checks a parsed result: the chosen command, a dictionary that also carries built-in logger,
 * profiler and progress flags at their defaults, and networks read from a --cfg file. The other
 * feeds bad argument lists and matches each error message.
 */
package zenritec

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ZenritecTest {
    private val dir = Files.createTempDirectory("zenritec")
    /**
     * Field initializers run in declaration order, so this file exists before the Zenritec below
     * is constructed from it.
     */
    private val config = dir.resolve("flags.json").also {
        Files.writeString(it, """
            {
              "command": { "type": "ENUM", "values": ["deploy", "status"] },
              "env": { "type": "ENUM", "values": ["dev", "prod"], "aliases": ["e"], "default": "dev" },
              "verbose": { "type": "TOGGLE", "aliases": ["v"], "default": "false" },
              "name": { "type": "TEXT" },
              "input": { "type": "FILE", "fileExtension": ".json", "default": "" },
              "ignore-unknown-cli": { "type": "TOGGLE", "default": "false" }
            }
        """)
    }
    private val zenritec = Zenritec(config)

    private fun parse(vararg args: String) = zenritec.parseArgs(arrayOf(*args))

    @Test
    fun `parses the command, flags, aliases, toggles, defaults and a cfg file`() {
        // The capitalised "Deploy" still resolves to "deploy", so command matching ignores case
        // here. The args mix the "--name=x" inline form, the -v alias and a built-in logger flag.
        val result = parse("Deploy", "--env", "prod", "--name=x", "-v", "--logger-level", "DEBUG")
        assertEquals("deploy", result.command)
        // The dictionary lists every known flag, including built-ins absent from the config, each
        // filled with its default when not given.
        assertEquals(mapOf(
            "command" to "deploy", "env" to "prod", "name" to "x", "verbose" to "true", "input" to "",
            "logger-level" to "DEBUG", "logger-format" to "TEXT", "logger-context" to "", "logger-component-suffix" to "",
            "logger-file" to "", "profiler" to "false", "progress-indication" to "false", "ignore-unknown-cli" to "false"),
            result.dictionary)
        // The alias -e sets the same entry as --env.
        assertEquals("prod", parse("status", "-e", "prod", "--name", "y").dictionary["env"])
        // The "--no-" prefix turns a toggle off.
        assertEquals("false", parse("status", "--name", "y", "--no-verbose").dictionary["verbose"])

        val cfg = dir.resolve("run.json")
        Files.writeString(cfg, """{"command": "status", "name": "fromfile", "env": "dev", "retries": 3, "networks": [{"name": "lab", "mode": "bridge"}]}""")
        // Command-line values win over file values, so command and env come from the args while
        // name comes from the file. The numeric retries comes back as the string "3". The cfg and
        // networks keys are left out of the dictionary, and networks is exposed separately as a
        // list of maps.
        val fromFile = parse("deploy", "--env", "prod", "--cfg", cfg.toString())
        assertEquals("deploy", fromFile.command)
        assertEquals(listOf(mapOf("name" to "lab", "mode" to "bridge")), fromFile.networks)
        with(fromFile.dictionary) {
            assertEquals(listOf("deploy", "prod", "fromfile", "3"), listOf(get("command"), get("env"), get("name"), get("retries")))
            assertFalse(containsKey("cfg") || containsKey("networks"))
        }
    }

    @Test
    fun `rejects what the config does not allow`() {
        // Maps each argument list to the expected start of its error message.
        val failures = mapOf(
            listOf("deploy") to "missing mandatory flag: 'name'",
            listOf("--name", "x") to "No command provided",
            listOf("launch", "--name", "x") to "Unrecognized command 'launch'. Available commands are: deploy, status",
            listOf("deploy", "extra") to "unexpected value 'deploy extra'",
            listOf("deploy", "--name", "x", "--env", "qa") to "Invalid value: 'qa' for flag 'env'. Allowed values: [dev, prod]",
            listOf("deploy", "--name", "x", "--verbose=yes") to "verbose is Toggle and can't have a value",
            listOf("deploy", "--name", "x", "--verbose", "yes") to "unexpected value 'yes' after '--verbose'",
            listOf("deploy", "--name") to "Flag 'name' requires a value",
            listOf("deploy", "--no-name", "x") to "Cannot negate non toggle flag 'name'",
            listOf("deploy", "--name", "x", "-ab") to "Invalid flag usage for flag 'ab'",
            listOf("deploy", "--name", "x", "--input", "data.txt") to "flag 'input' requires extension '.json'",
            listOf("deploy", "--name", "x", "--what", "1") to "Unknown cli params: what",
        )
        failures.forEach { (args, message) ->
            val e = assertThrows<IllegalArgumentException>(args.toString()) { parse(*args.toTypedArray()) }
            // Only a prefix of the message of the expected length is compared, so any detail after
            // it is not checked.
            assertEquals(message, e.message!!.take(message.length), args.toString())
        }
        // With the ignore toggle set, the unknown flag is kept in the dictionary instead of
        // failing.
        assertEquals("1", parse("deploy", "--name", "x", "--what", "1", "--ignore-unknown-cli").dictionary["what"])
        // Asking for help without a command yields an empty command rather than the "No command
        // provided" error.
        assertEquals("", parse("--help", "--ignore-unknown-cli").command)
    }
}

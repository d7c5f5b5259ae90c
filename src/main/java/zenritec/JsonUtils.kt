package zenritec

import java.io.File
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import system.FileTools

object JsonUtils {
    inline fun <reified T> readJsonFromResource(resource: String): T =
        Json.decodeFromString(FileTools.readResource(resource))

    inline fun <reified T> readJsonFromPath(path: Path): T = Json.decodeFromString(path.readText())

    /**
     * Reads a `--cfg` file: an optional "networks" array of objects with string values, and any
     * other key as a dictionary entry, its value as text.
     */
    fun getCliResultFromCfgFile(path: String): CliResult {
        val root = Json.parseToJsonElement(File(path).readText()).jsonObject
        val networks = root["networks"]?.jsonArray?.map { network ->
            network.jsonObject.mapValues { it.value.jsonPrimitive.content }
        } ?: listOf()
        val dictionary = root.filterKeys { it != "networks" }.mapValues { it.value.jsonPrimitive.content }
        return CliResult(dictionary[Zenritec.COMMAND] ?: "", dictionary, networks)
    }
}

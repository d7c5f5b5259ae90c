/*
 * Declares the three context fields shared by JSON documents, accepting dotted key names when
 * decoding and listing them as mandatoryKeys.
 */
package progress.model

import kotlinx.serialization.json.JsonNames

interface JsonContextKeys {
    @JsonNames("context")
    val context: String
    @JsonNames("component.type")
    val componentType: String
    @JsonNames("component.name")
    val componentName: String
    companion object {
        val mandatoryKeys: Set<String>
            get() = setOf("context", "component.type", "component.name")
    }
}

/*
 * Serializable record of a stopped event, carrying the context and component fields from
 * JsonContextKeys plus a message code.
 */
package progress.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class StoppedJsonDoc(
    @JsonNames("context") override val context: String,
    @JsonNames("component.type") override val componentType: String,
    @JsonNames("component.name") override val componentName: String,
    @JsonNames("message.code") val messageCode: String,
) : JsonContextKeys {
    companion object {
        /**
         * Set union with the shared keys, so any key listed in both appears only once.
         */
        val mandatoryKeys = setOf("message.code") + JsonContextKeys.mandatoryKeys
    }
}

/*
 * Holds a serializable record tying a context and component to a ProgressDuration; decoding also
 * accepts the dotted key names listed in JsonNames.
 */
package progress.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class DurationJsonDoc(
    @JsonNames("context")
    override val context: String,

    @JsonNames("component.type")
    override val componentType: String,

    @JsonNames("component.name")
    override val componentName: String,

    @JsonNames("duration")
    val duration: ProgressDuration,
) : JsonContextKeys {
    companion object {
        /**
         * Required keys are the shared context keys plus duration.
         */
        val mandatoryKeys: Set<String> = setOf("duration") + JsonContextKeys.mandatoryKeys
    }
}

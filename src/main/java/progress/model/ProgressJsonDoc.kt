/*
 * Serializable record of one progress report, accepting dotted JSON keys such as "step.current"
 * when decoding, that fills the JsonContextKeys fields and adds current and total step counts.
 */
package progress.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class ProgressJsonDoc(

    @JsonNames("context")
    override val context: String,

    @JsonNames("component.type")
    override val componentType: String,

    @JsonNames("component.name")
    override val componentName: String,

    @JsonNames("step.current")
    val currentStep: Int,

    @JsonNames("step.total")
    val totalSteps: Int,
) : JsonContextKeys {

    companion object {
        /**
         * Keys a report must carry: the two step keys plus those JsonContextKeys already requires.
         */
        val mandatoryKeys: Set<String> = setOf(
            "step.current",
            "step.total",
        ) + JsonContextKeys.mandatoryKeys
    }
}

/*
 * Logs an INFO event under code *progress* that reports the current step and the total step count.
 */
package logging

import message.Severity
import ralvovel.RalvoVel

class ProgressLoggingEvent(
    logger: RalvoVel, val currentStep: Int, val totalSteps: Int)
    :LoggingEvent(
    logger,
    Severity.INFO,
    "",
    "*progress*") {

    /**
     * Merged after message.code, so these step keys would replace base keys of the same name in
     * formatJson.
     */
    override fun moreAttributesAfterCode(): Map<String, String> {
        return mapOf(
            "step.current" to currentStep.toString(),
            "step.total" to totalSteps.toString())
    }

    override fun formatText() =
        "$textPrefix ${coded()}==> ${ralvoVel.idString};step.current=$currentStep;step.total=$totalSteps"


}

/*
 * Identifies a component by context, name and type, and construction fails if any part is empty or
 * holds a character other than a letter, a digit or the listed punctuation. Validation checks all
 * three parts first, so a single failure reports every bad part at once.
 */
package ralvovel

import logging.LoggingEvent.Companion.toText
import progress.model.ProgressSource

data class RalvoVelId(val context: String, val componentName: String, val componentType: String) : ProgressSource {

    override fun shortName(): String {
        return "$context.$componentName"
    }

    fun longName(): String {
        return mapOf("context" to context, "component.name" to componentName, "component.type" to componentType).toText()
    }

    companion object {

        private val punctuations = setOf('-', '.', '_', '&', '$', '#', '@')

        /**
         * Example: "ctx-1" passes, "ctx 1" fails on the space, and an empty string fails outright.
         */
        private fun isQualifier(value: String): Boolean =
            value.isNotEmpty() && value.all { it.isLetterOrDigit() || punctuations.contains(it) }

        private fun isQualifierValidation(theValue: String, thing: String): String? =
            if (isQualifier(theValue)) null else "$thing '$theValue' is not a valid qualifier"

    }

    init {
        val problems = listOfNotNull(
            isQualifierValidation(context, "context"),
            isQualifierValidation(componentName, "componentName"),
            isQualifierValidation(componentType, "componentType"),
        )
        // The message is built in a lambda and lists each collected problem.
        problems.isEmpty().orFail(ErrorCode.LoggerError {
            "Invalid qualifiers: ${problems.joinToString()} (Non-empty, may contain only letters, digits or $punctuations)"
        })
    }

}

/*
 * Plain holder of severity, code and text, the base of the concrete message types.
 */
package message

open class Message(override val severity: Severity,
                   override val code: String,
                   override val text: String) : IMessage {

    override fun toString(): String {
        return "$severity:$code '$text')"
    }
}

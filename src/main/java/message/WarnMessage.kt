/*
 * Warn-severity message carrying a caller-supplied code and text.
 */
package message

class WarnMessage(code: String, text: String) : Message(Severity.WARN, code, text) {

}

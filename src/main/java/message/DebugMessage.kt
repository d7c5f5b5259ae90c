/*
 * Debug-severity message carrying a caller-supplied code and text.
 */
package message

class DebugMessage(code: String, text: String) : Message(Severity.DEBUG, code, text) {
}

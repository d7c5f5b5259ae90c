/*
 * Info-severity message carrying a caller-supplied code and text.
 */
package message

class InfoMessage(code: String, text: String): Message(Severity.INFO, code, text) {
}

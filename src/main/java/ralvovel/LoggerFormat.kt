/*
 * The two logger output formats: plain text and JSON.
 */
package ralvovel

enum class LoggerFormat {
  TEXT,
  JSON
}

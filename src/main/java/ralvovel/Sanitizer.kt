package ralvovel

object Sanitizer {
  // Replaces each sanitizer key found in the message by "$<value>" and records the original under "message.<value>".
  fun sanitizerMessage(msg: String, sanitizer: Map<String, String>): Pair<String, Map<String, String>> {
    val additionalAttr = mutableMapOf<String, String>()
    val newMsg = sanitizer.entries.fold(msg) { acc, entry ->
      if (msg.contains(entry.key)) {
        additionalAttr["message.${entry.value}"] = entry.key
        acc.replace(entry.key, "$${entry.value}")
      } else acc
    }

    return Pair(newMsg, additionalAttr)
  }
}

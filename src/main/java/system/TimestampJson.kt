/*
 * Decodes a timestamp from JSON key timeStamp or @timestamp and converts it to epoch with a
 * formatter shared by every instance.
 */
package system

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
internal data class TimestampJson(@JsonNames("@timestamp") val timeStamp: String) : EpochReader() {
    fun epoch(): Long {
        return formatter.toEpoch(timeStamp)
    }

    companion object {
        val formatter = createTimestampFormatter()
    }
}

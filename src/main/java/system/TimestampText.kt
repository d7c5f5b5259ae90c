/*
 * Joins date and time with one space, then converts the result to epoch.
 */
package system

internal data class TimestampText(val date: String, val time: String) : EpochReader() {
    fun epoch(): Long {
        return formatter.toEpoch("$date $time")
    }

    companion object {
        val formatter = createTimestampFormatter()
    }
}

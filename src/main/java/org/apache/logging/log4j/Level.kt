package org.apache.logging.log4j

/**
 * A subset of Log4j Levels.
 *
 */
enum class Level {
    /**
     * No events.
     */
    OFF,

    /**
     * A major failure that could prevent further processing.
     */
    ERROR,

    /**
     * A major issue that may lead to unexpected behavior or crash further down the processing chain.
     */
    WARN,

    /**
     * Informational events.
     */
    INFO,

    /**
     * Information of use for application error identification. Should be used liberally.
     */
    DEBUG,

    /**
     * Programmer level debugging events.
     * Should be used generously Eg. these should be loads of logging calls any time any important event occurs to facilitate developers understanding the system,
     * it means that logging should basically of what is happening at a linear space time complexity level O(n) - it should be able to show how each entry changes under a constant amount of time

     */
    TRACE;

    /**
     * Helpful utility method to return this level's integer constant.
     * @return the integer value of this level.
     * @deprecated use [Kotlin Ordinal][Enum.ordinal]
     */
    @Deprecated("use ordinal")
    fun intLevel(): Int {
        // Ordinals run from OFF=0 and ERROR=1 up to TRACE=5, so a higher value means more verbose.
        return ordinal
    }

    /**
     * JvmStatic lets Java callers use Level.getLevel directly.
     */
    companion object {
        /**
         * Returns the Level associated with the name, or null if no Level has that name.
         * @param name The name of the Level to return.
         * @return The Level.
         */
        @JvmStatic
        fun getLevel(name: String?): Level? {
            return try {
                // valueOf is case-sensitive: "INFO" matches, while "info" or an unknown name
                // returns null.
                Level.valueOf(name!!)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}

package system

/**
 * Used by runProcess to make it print the process's output
 *
 * When the ROLLING policy is used, the output lines are printed at the same position, thus giving the illusion of a
 * progress update.
 */
enum class PrintPolicy {
    /** Do not print the process's output */
    SUPPRESS,
    /** Print the process's output */
    PLAIN,
    /** Rolling print of process's output */
    ROLLING,
}

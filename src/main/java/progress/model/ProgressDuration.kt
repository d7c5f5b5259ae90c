/*
 * Ranks expected durations by an integer multiplier, from INSTANT at 1 to ENDLESS at 90.
 */
package progress.model

enum class ProgressDuration(private val multiplier: Int) {
    INSTANT(1),
    SHORT(3),
    STANDARD(10),
    LONG(30),
    ENDLESS(90);

    fun toMultiplier(): Int = multiplier
}

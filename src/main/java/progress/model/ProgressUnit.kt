/*
 * Shared view of progress kinds, each reduced to promil where exactly 1000 counts as finished;
 * being sealed, implementations stay within this module.
 */
package progress.model

private const val MAX = 1000

sealed interface ProgressUnit {
    fun toPromil(): Int

    fun toPercentage(): ProgressPercentage {
        return ProgressPercentage(toPromil())
    }

    fun finished(): Boolean {
        return toPromil() == MAX
    }

    fun notFinished(): Boolean {
        return !finished()
    }

    /**
     * Each side maps through a 1000-step scale back to its promil, so e.g. 750 against 500 gives
     * 250.
     */
    fun compareTo(that: ProgressUnit): Int {
        return toPercentage().toStep(MAX).step - that.toPercentage().toStep(MAX).step
    }

    companion object {
        val empty: ProgressStep = ProgressStep(0, -1)
        val zero: ProgressStep = ProgressStep(0, 1)
        val full: ProgressStep = ProgressStep(1, 1)
    }
}

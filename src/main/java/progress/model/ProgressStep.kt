/*
 * Progress as step out of total, converted to promil like other units.
 */
package progress.model

data class ProgressStep(
    val step: Int,
    val total: Int,
) : ProgressUnit {

    fun left(): Int {
        return total - step
    }

    override fun toPromil(): Int {
        // Zero total yields 0; otherwise e.g. 3 of 8 gives 375.
        return if (total != 0) ((step.toLong() * 1000) / total).toInt() else 0
    }

    override fun toString(): String {
        return "[$step/$total]"
    }

    fun nonEmptyAndDone(): Boolean {
        return (total > 0) && (step == total)
    }
}

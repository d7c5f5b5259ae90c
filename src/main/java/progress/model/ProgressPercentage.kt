/*
 * Progress held as promil, thousandths of the whole, so 1000 means complete; it prints as whole
 * percent and scales back to a step count against any total.
 */
package progress.model

data class ProgressPercentage(
    val promil: Int,
) : ProgressUnit {

    /**
     * Converts a percentage value to promil.
     */
    @Deprecated("use Int constructor")
    constructor (d: Double) : this((d * 10).toInt())

    companion object {
        val oneHundredPercent: ProgressPercentage = ProgressPercentage(1000)
    }

    /**
     * Integer division drops the last digit, so 999 prints as 99.
     */
    override fun toString(): String {
        return (promil / 10).toString()
    }

    fun toStep(total: Int): ProgressStep {
        return toStep(total.toLong())
    }

    /**
     * Long math keeps promil times total from overflowing Int; e.g. 500 promil of 7 gives
     * 3500/1000 = 3.
     */
    fun toStep(total: Long): ProgressStep {
        return ProgressStep(
            step = (promil * total / 1000).toInt(),
            total = total.toInt(),
        )
    }

    override fun toPromil(): Int = promil
}

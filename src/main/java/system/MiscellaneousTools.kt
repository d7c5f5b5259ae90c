package system

/** Utility class for some useful methods */
@Suppress("unused")
object MiscellaneousTools {

    /** @return the value of [block] if the receiver is true, or null otherwise. */
    fun <R> Boolean.ifTrue(block: () -> (R)) =
        if (this) block() else null


    /** Same as [ifTrue], except the [block] is executed only if the receiver is false. */
    fun <R> Boolean.ifFalse(block: () -> (R)) =
        if (!this) block() else null


    /**
     * Execute an expression [block] if the receiver is true.
     * Return the receiver, so this method is chainable.
     * See also [applyIfFalse].
     */
    fun Boolean.applyIfTrue(block: () -> (Unit)) = also { if (it) block() }


    /**
     * Execute the expression [block] if the receiver is false.
     * Return the receiver, so this method is chainable.
     * See also [applyIfTrue].
     */
    fun Boolean.applyIfFalse(block: () -> (Unit)) = also { if (!it) block() }


    /** Conditionally fix the receiver by applying a [fixer] if [test] is true. */
    fun <R> R.fixIf(test: Boolean, fixer: (R) -> (R)): R = if (test) fixer(this) else this


    /**
     * Encapsulate an exception-throwing [block] in a try-catch-structure, returning null instead.
     * @return the result of block, or null if an exception is thrown
     */
    fun <T> safeRun(block: () -> (T)): T? {
        // Only Exception is caught, so Errors still propagate; a block that returns null looks the
        // same as a failure.
        return try {
            block()
        } catch (e: Exception) {
            null
        }
    }


    /** @return `true` if all elements in the collection are unique, `false` if there are duplicates */
    fun <E> Collection<E>.allDistinct() = size == distinct().run { size }


    /** @return the surplus occurrences of elements that appear more than once in the collection, or empty, if there are none. */
    fun <E> Collection<E>.doubles(): List<E> {
        // Cheap exit that avoids copying when there are no duplicates.
        if (size == distinct().size) {
            return emptyList()
        } else {
            val mutable = toMutableList()
            mutable.distinct().run {
                // Removing one occurrence of each distinct element leaves only the surplus, in
                // order, so [a, a, a, b] gives [a, a].
                forEach { mutable.removeAt(mutable.indexOf(it)) }
            }
            return mutable
        }
    }
}

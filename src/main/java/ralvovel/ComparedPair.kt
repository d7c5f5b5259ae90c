/*
 * Holds two values of one type, a and b, for an equality check.
 */
package ralvovel

data class ComparedPair<T>(val a: T, val b: T)

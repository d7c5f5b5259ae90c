/*
 * Defines the exception that carries an ErrorCode, plus helpers that raise it: orFail fails when
 * the Boolean is false and thenFail when it is true, both through Require, while
 * ComparedPair.orFail builds a message showing both unequal values.
 */
package ralvovel

import message.IErrorMessage

class SdspFailException(@JvmField val errorCode: ErrorCode, message: String, cause: Throwable? = null): Exception(message, cause) {
  constructor(error: IErrorMessage) : this(error.errorCode, error.text, null)
}

private fun (() -> String).toError(): Pair<ErrorCode, () -> String> = ErrorCode.GeneralError(this)

private fun IErrorMessage.toError(): Pair<ErrorCode, () -> String> = errorCode to { this.text }

fun Boolean.orFail(msg: () -> String) = orFail(msg.toError())

fun Boolean.thenFail(msg: () -> String) = thenFail(msg.toError())

fun Boolean.orFail(x: Pair<ErrorCode, () -> String>) = Require(this, x.first, x.second)

fun Boolean.thenFail(x: Pair<ErrorCode, () -> String>) = Require(!this, x.first, x.second)

fun Boolean.orFail(error : IErrorMessage) = orFail(error.toError())

fun Boolean.thenFail(error : IErrorMessage) = thenFail(error.toError())

/**
 * Compare the two values of the pair and call fail if they are not equal
 */
fun ComparedPair<*>.orFail(msg: () -> String) = orFail(ErrorCode.GeneralError(msg))

fun ComparedPair<*>.orFail(x: Pair<ErrorCode, () -> String>) {
    val cutPoint = 200
    val preOrPost = 50
    if (a != b) {
        val prefix = x.second()
        // A nonempty prefix is followed by a colon and a newline.
        val text = prefix + if (prefix.isEmpty()) "" else ":\n"
        val aS = a.toString()
        val bS = b.toString()

        // fail throws, so each branch ends the method; when both strings are under 200 characters
        // they are shown whole.
        if (aS.length < cutPoint && bS.length < cutPoint) x.first.fail(text + aS + "\nshould be equal to\n" + bS)
        val common = aS.commonPrefixWith(bS).length
        // When the shared prefix is under 100 characters, both sides are cut to 200 characters
        // plus "...".
        if (common < cutPoint / 2) x.first.fail(text + aS.shorten(cutPoint) + "\nshould be equal to\n" + bS.shorten(cutPoint))

        // Otherwise 50 characters are shown on each side of the first difference; with a common
        // prefix of 150, that is characters 100 to 149, then " ... ", then up to 150 to 199.
        x.first.fail(text + "From index $common\nLHS = " + aS.focus(preOrPost, common) + "\nRHS = " + bS.focus(preOrPost, common))
    }
}

/**
 * Pair two objects of the same type for comparison
 */
infix fun <T> T.shouldEqual(other: T): ComparedPair<T> {
    return ComparedPair(this, other)
}

private fun String.shorten(cutPoint: Int): String = if (length < cutPoint) this else substring(0, cutPoint) + "..."

private fun String.focus(preOrPost: Int, index: Int): String =
    substring(index - preOrPost, index) + " ... " + substring(index, minOf(length, index + preOrPost))

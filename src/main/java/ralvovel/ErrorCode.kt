/*
 * Describes a failure by a return value and an optional code string; invoking a code with a
 * message lambda pairs the two, fail throws SdspFailException, and exception puts a message and
 * stack trace into an ErrorMessage.
 */
package ralvovel

import message.ErrorMessage

interface ErrorCode {
  val returnValue: Int
  val code: String?

  operator fun invoke(msg: () -> String) = Pair(this, msg)

  infix fun fail(msg: String): Nothing = throw SdspFailException(this, msg)

  fun exception(e: Exception): ErrorMessage =
    ErrorMessage(this, e.message + "\n" + e.stackTraceToString())

  companion object {
    // GeneralError and LoggerError share return value 1 and differ only by code.
    @JvmField
    val GeneralError = of(1, "GE")
    @JvmField
    val LoggerError = of(1, "LE")
    @JvmField
    val NoError = of(0, "")

    @JvmStatic
    @JvmOverloads
    fun of(returnValue: Int, code: String? = null): SimpleErrorCode = SimpleErrorCode(returnValue, code)
  }

  data class SimpleErrorCode(override val returnValue: Int, override val code: String?): ErrorCode
}

/*
 * Throws through the error code's fail when a condition is false, taking the message as text or as
 * a lambda that runs only on failure.
 */
package ralvovel

object Require {
  @JvmStatic
  @JvmOverloads
  operator fun invoke(
    condition: Boolean,
    errorCode: ErrorCode = ErrorCode.GeneralError,
    msg: String,
  ) = require(condition, errorCode) { msg }

  @JvmStatic
  @JvmOverloads
  operator fun invoke(
    condition: Boolean,
    errorCode: ErrorCode = ErrorCode.GeneralError,
    msg: () -> String,
  ) = require(condition, errorCode, msg)

  private fun require(
    condition: Boolean,
    errorCode: ErrorCode,
    msg: () -> String,
  ) {
    if (!condition)
      errorCode fail msg()
  }
}

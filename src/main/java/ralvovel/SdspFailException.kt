package ralvovel

import message.IErrorMessage

class SdspFailException(@JvmField val errorCode: ErrorCode, message: String, cause: Throwable? = null): Exception(message, cause) {
  /**
   * Builds from an error message's code and text, with no cause.
   */
  constructor(error: IErrorMessage) : this(error.errorCode, error.text, null)
}

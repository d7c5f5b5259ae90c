package message

/**
 * An exception carrying an [ErrorMessage]; the formatted error message is used as the exception message.
 */
class RuntimeExceptionMessage(val errorMessage: ErrorMessage, override val cause: Throwable? = null): RuntimeException(errorMessage.format(), cause)

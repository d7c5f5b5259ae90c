/*
 * Error-severity message whose text comes from a provider called on each access rather than being
 * stored.
 */
package message

import ralvovel.ErrorCode

/**
 * A null errorCode.code is replaced by a fixed default code.
 */
class ErrorMessage(errorCode: ErrorCode, private val textProvider: () -> String) : Message(Severity.ERROR, errorCode.code ?: "GRE", "") , IErrorMessage {
    constructor(errorCode: ErrorCode, text: String) : this(errorCode, { text })

    override val text: String
        get() = textProvider()

    override val errorCode: ErrorCode
        get() = ErrorCode.of(returnValue, code)

    val returnValue = errorCode.returnValue
}

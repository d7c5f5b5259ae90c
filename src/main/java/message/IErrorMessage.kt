package message

import ralvovel.ErrorCode

/**
 * Interface for messages that have an error code
 */
interface IErrorMessage: IMessage {
    /**
     * ErrorMessage rebuilds this from its return value and code on each read.
     */
    val errorCode: ErrorCode
}

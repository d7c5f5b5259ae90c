/*
 * Signals invalid command-line input and can be caught as an IllegalArgumentException.
 */
package zenritec

class ZenritecException(message: String): IllegalArgumentException(message)

/*
 * Checks how an ErrorCode becomes an SdspFailException through fail, Require, orFail and thenFail.
 * It also checks how shouldEqual builds the failure text for two unequal values, showing them in
 * full, cut to 200 characters, or around the first index where they differ.
 */
package ralvovel

import message.ErrorMessage
import message.RuntimeExceptionMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ErrorCodeTest {
    private val code = ErrorCode.of(3, "X3")

    /**
     * Requires block to throw SdspFailException and returns its code and message as a pair, so
     * each assertion compares both at once.
     */
    private fun failure(block: () -> Unit) = assertThrows<SdspFailException> { block() }.let { it.errorCode to it.message }

    @Test
    fun `failures carry their code and message`() {
        assertEquals(code to "bad", failure { code fail "bad" })
        assertEquals(code to "req", failure { Require(false, code, "req") })
        // When the condition holds, Require must not build its message; error() would throw if the
        // lambda ran.
        Require(true, code) { error("built only on failure") }
        // Without an explicit code, orFail uses ErrorCode.GeneralError.
        assertEquals(ErrorCode.GeneralError to "m", failure { false.orFail { "m" } })
        assertEquals(ErrorCode.LoggerError to "t", failure { true.thenFail(ErrorCode.LoggerError { "t" }) })
        true.orFail(ErrorMessage(code, "msg"))
        false.thenFail { "not thrown" }
        assertEquals(code to "msg", failure { false.orFail(ErrorMessage(code, "msg")) })
        assertEquals("GRE", ErrorMessage(ErrorCode.of(1), "t").code)
        assertEquals("ERROR: CODE: [X3] t", RuntimeExceptionMessage(ErrorMessage(code, "t")).message)
    }

    @Test
    fun `unequal values are shown in full, shortened, or around the first difference`() {
        (1 shouldEqual 1).orFail { "never" }
        assertEquals(ErrorCode.GeneralError to "names:\na\nshould be equal to\nb", failure { ("a" shouldEqual "b").orFail { "names" } })
        assertEquals(code to "a\nshould be equal to\nb", failure { ("a" shouldEqual "b").orFail(code { "" }) })

        // The values differ at index 0 and are 301 characters long, so each is cut to its first
        // 200 characters plus "...": "x" followed by 199 "z"s.
        val tail = "z".repeat(300)
        assertEquals("p:\n" + "x" + "z".repeat(199) + "...\nshould be equal to\n" + "y" + "z".repeat(199) + "...",
            failure { ("x$tail" shouldEqual "y$tail").orFail { "p" } }.second)

        // The first difference is at index 150. The text names that index and shows 50 of the
        // equal "a"s, then " ... ", then up to 50 characters from the difference on. That is "X"
        // plus 49 of the 100 "b"s on the left, and only "Y" on the right, where the string ends.
        val head = "a".repeat(150)
        assertEquals("p:\nFrom index 150\nLHS = " + "a".repeat(50) + " ... X" + "b".repeat(49) + "\nRHS = " + "a".repeat(50) + " ... Y",
            failure { (head + "X" + "b".repeat(100) shouldEqual head + "Y").orFail { "p" } }.second)
    }
}

/*
 * Checks the messages passwordValidationMessage gives for a password and the countdown text
 * paymentRemainingText gives for the seconds left.
 */
package com.solrelix.app.ui

import com.solrelix.app.ui.components.paymentRemainingText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PasswordPolicyTest {
    @Test
    fun lengthIsCheckedBeforeContentAndBoundsAreInclusive() {
        // "abc123" has both letters and digits, so only its six-character length can give the
        // length message; exactly 8 and 16 characters pass.
        assertEquals("密码长度必须为 8-16 位", passwordValidationMessage("abc123"))
        assertEquals("密码长度必须为 8-16 位", passwordValidationMessage("abcdefgh12345678x"))
        assertNull(passwordValidationMessage("abcdef12"))
        assertNull(passwordValidationMessage("abcdefgh12345678"))
    }

    @Test
    fun lettersAndDigitsAreBothRequired() {
        assertEquals("密码必须同时包含字母和数字", passwordValidationMessage("abcdefgh"))
        assertEquals("密码必须同时包含字母和数字", passwordValidationMessage("12345678"))
    }

    @Test
    fun paymentCountdownTextPadsSecondsAndTimesOut() {
        // 125 seconds gives 2 minutes and 5 seconds, with the seconds padded to two digits.
        assertEquals("2分05秒", paymentRemainingText(125))
        assertEquals("45秒", paymentRemainingText(45))
        assertEquals("已超时", paymentRemainingText(0))
        assertEquals("已超时", paymentRemainingText(null))
    }
}

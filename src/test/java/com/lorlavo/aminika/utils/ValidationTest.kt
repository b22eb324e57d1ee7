/*
 * Unit-checks Validation's phone, user-name, identity-number and password-length rules, with
 * inputs on both sides of each bound.
 */
package com.lorlavo.aminika.utils

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ValidationTest {

    private val v = Validation()

    @Test
    fun kenyanPhoneNumbers() {
        assertTrue(v.validatePhoneNumber("0712345678", "KE"))
        assertTrue(v.validatePhoneNumber("+254712345678", "KE"))
        // Nine digits, one short of the ten-digit local form above.
        assertFalse(v.validatePhoneNumber("071234567", "KE"))
        assertFalse(v.validatePhoneNumber("not a phone", "KE"))
    }

    @Test
    fun userNames() {
        // The at sign and the dot pass, but a space or an underscore fails, and so does an empty
        // name.
        assertTrue(v.alpherNumberic("Jane254@x.ke"))
        assertFalse(v.alpherNumberic("jane doe"))
        assertFalse(v.alpherNumberic("jane_doe"))
        assertFalse(v.alpherNumberic(""))
    }

    @Test
    fun identityNumbers() {
        // national id: 5 to 8 digits
        assertTrue(v.nationaIdentityNumberValidate("12345"))
        assertTrue(v.nationaIdentityNumberValidate("12345678"))
        assertFalse(v.nationaIdentityNumberValidate("1234"))
        // Nine digits, one over the upper bound of 8.
        assertFalse(v.nationaIdentityNumberValidate("123456789"))
        assertFalse(v.nationaIdentityNumberValidate("12a45"))
        // passport: 5 to 20 letters or digits
        assertTrue(v.passportumberValidate("AK1234567"))
        assertFalse(v.passportumberValidate("AK12"))
        assertFalse(v.passportumberValidate("AK-123456"))
        // 21 letters, one over the bound of 20.
        assertFalse(v.passportumberValidate("A".repeat(21)))
        // service number and alien id: 3 to 6 digits
        assertTrue(v.serviceNumberValidate("123"))
        assertTrue(v.serviceNumberValidate("123456"))
        assertFalse(v.serviceNumberValidate("12"))
        assertFalse(v.serviceNumberValidate("1234567"))
        // The length is within range, but the letter makes it fail.
        assertFalse(v.serviceNumberValidate("12a4"))
    }

    @Test
    fun passwordMinimumLength() {
        // Four characters is the minimum, and three fail.
        assertTrue(v.passwordLength("abcd"))
        assertFalse(v.passwordLength("abc"))
        assertFalse(v.passwordLength(""))
    }
}

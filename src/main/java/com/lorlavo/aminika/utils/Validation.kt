/*
 * Checks user input against fixed formats: email, phone numbers through libphonenumber, and
 * whole-string regex patterns for letters, digits, IDs, passports, service numbers and password
 * length. Every check returns false on empty input.
 */
package com.lorlavo.aminika.utils

import android.util.Patterns
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

class Validation {

    /**
     * Uses the Android platform email pattern, which has to match the whole string.
     */
    fun emailValidation(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * country is the region used to read numbers written without a leading "+". A parse failure is
     * logged to stderr and returns false, and a number that parses but is not valid also returns
     * false.
     */
    fun  validatePhoneNumber(number: String, country:String):Boolean {
        val phoneUtil = PhoneNumberUtil.getInstance()
        return try {
            val numberProto: Phonenumber.PhoneNumber = phoneUtil.parse(number, country)
            phoneUtil.isValidNumber(numberProto)
        } catch (e: NumberParseException) {
            System.err.println("NumberParseException was thrown: $e")
            false
        }
    }

    fun alpherNumberic(number: String): Boolean {
        if (number.isEmpty()) {
            return false
        }
        // The class allows letters, digits and the characters ! @ # . $ % ^ & *. So "Pass#12"
        // passes and "Pass 12" fails because of the space.
        val regex = "^[a-zA-Z0-9!@#.$%\\d^&\\d*]+$"
        val matcher = Regex(pattern = regex).matches(number)
        return if (matcher) true else false

    }

    fun alpherNumbericSpaceChar(number: String): Boolean {
        if (number.isEmpty()) {
            return false
        }
        // Also allows space, dot, slash, parentheses and hyphen, so "Plot 12/B (East)" passes.
        val regex = "^[a-zA-Z0-9 ./()\\d-]+$"
        val matcher = Regex(pattern = regex).matches(number)
        return if (matcher) true else false

    }

    fun alpherNumbericSpace(number: String): Boolean {
        if (number.isEmpty()) {
            return false
        }
        // Letters, digits, space and apostrophe, so "O'Neil 2" passes and "Neil-2" fails.
        val regex = "^[a-zA-Z0-9 ']+$"
        val matcher = Regex(pattern = regex).matches(number)
        return if (matcher) true else false

    }

    fun alpherbets(chars: String): Boolean {
        if (chars.isEmpty()) {
            return false
        }
        // ASCII letters only, so accented letters such as "é" fail.
        val regex = "^[A-Za-z]+$"
        val matcher = Regex(pattern = regex).matches(chars)
        return if (matcher) true else false
    }

    fun alpherbetsChar(chars: String): Boolean {
        if (chars.isEmpty()) {
            return false
        }
        // Letters plus apostrophe, with no spaces allowed.
        val regex = "^[A-Za-z']+$"
        val matcher = Regex(pattern = regex).matches(chars)
        return if (matcher) true else false
    }

    fun alpherbetsSpace(chars: String): Boolean {
        if (chars.isEmpty()) {
            return false
        }
        // Letters and spaces only, so a string made only of spaces still passes.
        val regex = "^[A-Za-z ]+$"
        val matcher = Regex(pattern = regex).matches(chars)
        return if (matcher) true else false
    }


    fun nationaIdentityNumberValidate(chars: String): Boolean {
        if (chars.isEmpty()) {
            return false
        }
        // The ^ and $ anchors make containsMatchIn act as a whole-string match. "12345" passes,
        // while "1234" and "123456789" fail.
        val regex = "^[0-9]{5,8}$"
        val matcher = Regex(regex).containsMatchIn(chars)

        return if (matcher) true else false
    }

    fun passportumberValidate(chars: String): Boolean{
        if (chars.isEmpty()) {
            return false
        }
        // Letters and digits only, 5 to 20 characters, so "A1234" passes and "A12-34" fails.
        val regex = "^[a-zA-Z0-9]{5,20}$"
        val matcher = Regex(regex).containsMatchIn(chars)

        return if (matcher) true else false
    }

    fun serviceNumberValidate(chars: String): Boolean{
        if (chars.isEmpty()) {
            return false
        }
        // Digits only, 3 to 6 characters, so "042" passes and "42" fails.
        val regex = "^[0-9]{3,6}$"
        val matcher = Regex(regex).containsMatchIn(chars)

        return if (matcher) true else false
    }

    fun passwordLength(password: String): Boolean{
        if(password.isEmpty()) return false

        // Only the length is checked, with no rule on which characters are used, so "abcd" is
        // accepted.
        return  password.length >= 4

    }



}

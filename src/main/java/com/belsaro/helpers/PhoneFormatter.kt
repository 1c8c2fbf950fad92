/*
 * Two format overloads for a field that shows the calling code apart from the number. One renders
 * a parsed number internationally, minus its leading plus and calling code; the other keeps only
 * the digits of typed text.
 */
package com.belsaro.helpers

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

/**
 * Formats the phone field, whose calling code is shown apart from the number.
 */
object PhoneFormatter {
    /**
     * Shared libphonenumber instance, used by the overload that takes a parsed number.
     */
    private val phoneUtil = PhoneNumberUtil.getInstance()

    /**
     * The number grouped as dialled after its calling code, e.g. "201-555-0123" for +1 2015550123.
     */
    fun format(phoneNumber: Phonenumber.PhoneNumber): String =
        phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
            .removePrefix("+${phoneNumber.countryCode}").trim()

    /**
     * The digits of the shown text, to follow the calling code in the field's value.
     */
    fun format(text: String): String = text.filter { it.isDigit() }
}

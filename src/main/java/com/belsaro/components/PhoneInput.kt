/*
 * Combines a country flag, a calling code and a phone number field, formatting the number with
 * libphonenumber for the selected country. Callers assign countryModel and register listeners;
 * setSelectedCountry updates flag, prefix and padding and reformats any existing text.
 * PhoneTextWatcher reformats each edit, using prevContent to recognise its own re-entry, then
 * reports the full international value through the value-changed callback.
 */
package com.belsaro.components

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import com.belsaro.R
import com.belsaro.adapters.CountryAdapter
import com.belsaro.helpers.EditTextWithPasteListener
import com.belsaro.helpers.FlagUrlProvider
import com.belsaro.helpers.PhoneFormatter
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.CountryListViewModel
import com.bumptech.glide.Glide
import com.google.i18n.phonenumbers.PhoneNumberUtil

class PhoneInput(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val phoneNumberUtil = PhoneNumberUtil.getInstance()
    var phoneFieldState : AccountViewModel? = null
    var activity : FragmentActivity? = null
    var countryModel : CountryListViewModel? = null
    private var valueChangedCallback: ((String) -> Unit)? = null
    /**
     * Last text seen by PhoneTextWatcher, used to recognise the echo of its own replace.
     */
    var prevContent : String? = null

    init {
        inflate(context, R.layout.arg_component_phone_input, this)
    }

    fun setOnFlagClickListener(callback: () -> Unit) {
        val flagView = findViewById<AppCompatImageView>(R.id.countryFlagImageView)
        flagView.setOnClickListener {
            callback()
        }
    }

    fun setOnValueChangedListener(callback: (String) -> Unit) {
        valueChangedCallback = callback
    }

    /**
     * Reparses whatever is already typed against the new country's region code; if parsing fails
     * the text is left as it was.
     */
    internal fun setSelectedCountry(country: CountryAdapter.Country) {
        try {
            val phoneNumber = phoneNumberUtil.parse(
                findViewById<EditTextWithPasteListener>(R.id.phoneTextInput).text.toString(),
                country.code
            )
            findViewById<EditTextWithPasteListener>(R.id.phoneTextInput).setText(PhoneFormatter.format(phoneNumber))
        } catch (e: Exception) {}

        val callingCodeText = findViewById<AppCompatTextView>(R.id.callingCodeText)
        callingCodeText.text = "+" + country.callingCode

        // shifts the phone input so it doesn't get overlayed by the flag and calling code
        // need to post in order to access the calling code's actual width, which is only
        // initialized after other views have been laid out.
        findViewById<AppCompatTextView>(R.id.callingCodeText).post {
            findViewById<EditTextWithPasteListener>(R.id.phoneTextInput).setPadding(
                findViewById<AppCompatTextView>(R.id.callingCodeText).width + findViewById<AppCompatImageView>(R.id.countryFlagImageView).width + 80,
                findViewById<EditTextWithPasteListener>(R.id.phoneTextInput).paddingTop,
                findViewById<EditTextWithPasteListener>(R.id.phoneTextInput).paddingRight,
                findViewById<EditTextWithPasteListener>(R.id.phoneTextInput).paddingBottom
            )
        }
        val flagImageView = findViewById<AppCompatImageView>(R.id.countryFlagImageView)
        Glide.with(flagImageView)
            .load(FlagUrlProvider.getFlagUrl(country.code))
            .into(flagImageView)
    }

    private fun notifyValueChanged() {
        // Builds "+" + calling code + formatted digits; throws if countryModel or its selected
        // country is null, since the !! applies to the whole chain.
        val value = "+" + countryModel?.selectedCountry?.value!!.callingCode + PhoneFormatter.format(findViewById<EditTextWithPasteListener>(R.id.phoneTextInput).text.toString())
        valueChangedCallback?.invoke(value)
    }

    class PhoneTextWatcher(private val input: PhoneInput, private val countryModel: CountryListViewModel) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // replace below calls this watcher again; matching prevContent ends that second
            // pass so formatting doesn't loop.
            if (s.toString() == input.prevContent) return
            try {
                // A parse failure, or a null selected country, jumps to the catch, leaving the
                // text unformatted while prevContent is still updated and the listener still
                // notified below.
                val phoneNumber = input.phoneNumberUtil.parse(
                    s.toString(),
                    countryModel.selectedCountry.value!!.code
                )
                // Set before replace so the nested callback sees the raw text; afterwards it
                // is reset to the formatted text.
                input.prevContent = s.toString()
                val formattedNumber = PhoneFormatter.format(phoneNumber)
                s?.replace(0, s.length, formattedNumber)
                // prevContent still holds the raw text here, so this checks whether formatting
                // added characters, e.g. 7 typed becoming 8; if so the cursor moves to the end,
                // past the inserted separators.
                if (formattedNumber.length > input.prevContent!!.length) {
                    input.findViewById<EditTextWithPasteListener>(R.id.phoneTextInput).setSelection(s!!.length)
                }
            } catch (e: Exception) {}
            // Records the final text on both paths and notifies the listener for every edit that
            // was not an echo.
            input.prevContent = s.toString()
            input.notifyValueChanged()
        }
    }
}

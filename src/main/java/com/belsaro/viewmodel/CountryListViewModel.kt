/*
 * Holds the selected country as LiveData and builds the country list once from libphonenumber's
 * supported regions.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.adapters.CountryAdapter
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/**
 * The country of the login form's phone field, shared by the login screen, the country list and
 * the phone input.
 */
class CountryListViewModel : ViewModel() {
    val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()

    val selectedCountry = MutableLiveData<CountryAdapter.Country>()

    /**
     * Every region the phone util supports, with its display name and calling code, by name.
     */
    val countries: ArrayList<CountryAdapter.Country> by lazy {
        // Each region code becomes a Country with its locale display name and calling code, for
        // example region US with code 1. The list is sorted by name, built on first access and
        // then kept.
        ArrayList(phoneUtil.supportedRegions.map {
            CountryAdapter.Country(Locale("", it).displayCountry, it, phoneUtil.getCountryCodeForRegion(it))
        }.sortedBy { it.name })
    }
}

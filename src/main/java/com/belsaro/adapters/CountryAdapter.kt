/*
 * Shows countries in a RecyclerView, each row with the name, a "+"-prefixed calling code and a
 * flag image loaded from a URL built from the country code. The fields items, filteredCountries
 * and filterQuery are set by callers. Both getItemCount and onBindViewHolder read
 * filteredCountries when filterQuery is non-null and items otherwise, so the chosen list and the
 * query must agree. Tapping a row passes its Country to the constructor callback.
 */
package com.belsaro.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.helpers.FlagUrlProvider
import com.belsaro.helpers.PartnerLogoHelper

/**
 * @constructor Creates an instance
 * @param onCountryClicked Callback for when a country is clicked
 */
class CountryAdapter(
    private val onCountryClicked: (country: Country) -> Unit
) : RecyclerView.Adapter<CountryAdapter.CountryViewHolder>() {

    var items: ArrayList<Country> = ArrayList()
    var filteredCountries: ArrayList<Country> = ArrayList()
    /**
     * Any non-null value, even an empty string, switches the adapter to filteredCountries.
     */
    var filterQuery: String? = null

    class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val countryNameTextView = itemView.findViewById<AppCompatTextView>(R.id.countryNameTextView)
        val countryPhoneCodeTextView = itemView.findViewById<AppCompatTextView>(R.id.phoneCodeTextView)
        val countryFlagImageView = itemView.findViewById<AppCompatImageView>(R.id.countryFlagImageView)
        val holderProgress = itemView.findViewById<ProgressBar>(R.id.countryFlagProgressBar)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CountryViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.arg_country_list_cell,
                parent, false)

        return CountryViewHolder(view)
    }

    override fun getItemCount(): Int {
        // For example, a query of "" with an empty filteredCountries gives zero rows, even if
        // items holds 200.
        return if (filterQuery == null) {
            items.size
        } else {
            filteredCountries.size
        }
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        val itemHolder = holder
        var content = items[position]
        // This uses the same list as getItemCount, so the position matches the row count reported.
        if (filterQuery != null) {
            content = filteredCountries[position]
        }

        itemHolder.countryNameTextView.text = content.name
        // A callingCode of 44 is displayed as "+44".
        itemHolder.countryPhoneCodeTextView.text = "+${content.callingCode}"

        content.let { country ->
            FlagUrlProvider.getFlagUrl(country.code).apply {
                // The progress bar is hidden whether the flag loads or fails, so it never stays
                // spinning after an attempt.
                PartnerLogoHelper.loadImageInto(
                    this,
                    itemHolder.countryFlagImageView,
                    onSuccess = { itemHolder.holderProgress.visibility = View.GONE },
                    onFailure = { itemHolder.holderProgress.visibility = View.GONE }
                )
            }
        }

        // The lambda captures the country bound here, and each rebind replaces the listener with
        // the row's current country.
        itemHolder.itemView.setOnClickListener { onCountryClicked(content) }
    }


    class Country(
        val name: String,
        val code: String,
        val callingCode: Int
    )
}

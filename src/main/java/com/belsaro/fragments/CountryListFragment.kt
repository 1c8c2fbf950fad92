/*
 * Shows a searchable list of countries and stores the tapped country in a view model shared with
 * the activity. onViewCreated hides the keyboard, fetches that view model and then calls setup.
 * setup wires the adapter, a search watcher that rebuilds the adapter's filtered list on each
 * edit, a clear button, the toolbar back holder, the RecyclerView and a scroll shadow.
 */
package com.belsaro.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.adapters.CountryAdapter
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.ScrollShadowController
import com.belsaro.helpers.ToolbarTransitions
import com.belsaro.viewmodel.CountryListViewModel
import com.belsaro.helpers.EditTextClearer

class CountryListFragment : Fragment(), BackPressHandler {

    /**
     * Assigned in onViewCreated before setup runs, so the adapter callback and the list items can
     * read it.
     */
    private lateinit var viewModel: CountryListViewModel

    private var adapter: CountryAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.arg_fragment_country_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raises the root view's Z translation to 2 so it draws above sibling views with lower
        // elevation.
        ViewCompat.setTranslationZ(view, 2f)

        hideKeyboard(view)
        // Scoped to the activity, so selectedCountry stays readable after this fragment is popped.
        viewModel = ViewModelProvider(requireActivity()).get(CountryListViewModel::class.java)
        setup()
    }

    override fun onResume() {
        super.onResume()
        // Hides the keyboard again on every resume, not only on first creation.
        view?.let { hideKeyboard(it) }
    }

    /**
     * Always returns true, so the back press counts as handled once the back stack is popped.
     */
    override fun handleBackPress(): Boolean {
        findNavController().popBackStack()
        return true
    }

    private fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun setup(){
        // On a tap, the country is written to the view model first, and only then does the
        // activity handle a back press.
        adapter = CountryAdapter { country ->
            viewModel.selectedCountry.value = country
            requireActivity().onBackPressed()
        }

        // Filtering reads from items, so the full country list must be set here before any search
        // text arrives.
        adapter?.items = viewModel.countries
        adapter?.notifyDataSetChanged()

        requireView().findViewById<AppCompatEditText>(R.id.searchEditText)
            .addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {}

                // The first text change after the view is created is discarded and the field cleared
                var skip = true
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    if(skip){
                        val editText = requireView().findViewById<AppCompatEditText>(R.id.searchEditText)
                        editText.editableText.clear()
                        skip = false
                        return
                    }
                    adapter?.let { countryAdapter ->
                        val query = s.toString()
                        // A blank query (empty or only spaces) clears the filter state instead of
                        // matching nothing.
                        if (query.isBlank()) {
                            countryAdapter.filterQuery = null
                            countryAdapter.filteredCountries.clear()
                        } else {
                            // Example: the query "new zea" splits into "new" and "zea", so "New
                            // Zealand" matches on "new" regardless of case. The query "nz" matches
                            // a country whose code is "NZ" through its lower-cased code. A double
                            // space yields an empty word, which the isNotEmpty check skips.
                            countryAdapter.filterQuery = query
                            countryAdapter.filteredCountries.clear()
                            // A country matches when any word of the query is in its name,
                            // or the whole query is in its lower-cased code
                            countryAdapter.filteredCountries.addAll(countryAdapter.items.filter { country ->
                                query.split(" ").any { word ->
                                    word.isNotEmpty() && country.name.contains(word, true)
                                } || country.code.toLowerCase().contains(query)
                            })
                        }
                    }
                    // Runs after every edit, including when the query is blank, so the list
                    // redraws when the filter is reset.
                    adapter?.notifyDataSetChanged()
                }

                override fun afterTextChanged(s: Editable?) {}
            })

        val searchEditText = requireView().findViewById<AppCompatEditText>(R.id.searchEditText)
        // The collapse transition for the country list view is passed to the clear-button helper
        // as its callback.
        val callback = ToolbarTransitions.collapseTransition(
            requireView().findViewById<ConstraintLayout>(R.id.countryListView)
        )
        EditTextClearer.attachClearButton(searchEditText, callback)

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
            requireActivity().onBackPressed()
        }

        val list = requireView().findViewById<RecyclerView>(R.id.list)
        // A grid with one vertical span lays the items out as a single-column list.
        list.layoutManager = GridLayoutManager(
            list.context, /** span count **/ 1, /** orientation **/ GridLayoutManager.VERTICAL, /** reverse **/false
        )
        list.adapter = adapter
        adapter?.notifyDataSetChanged()

        // The controller is kept in a field so it stays referenced for as long as the fragment
        // lives.
        shadowController = ScrollShadowController(
            list,
            requireView().findViewById(R.id.shadowLine)
        )
    }

    /**
     * Initialised only at the end of setup, so it must not be read before onViewCreated has run.
     */
    private lateinit var shadowController: ScrollShadowController
}

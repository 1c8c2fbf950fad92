/*
 * Lets the user pick one item from a list held in an activity-scoped ItemSelectionViewModel, with
 * a search field that narrows the list. On view creation the adapter is filled with a copy of
 * viewModel.items, and the toolbar shows viewModel.selectedCategory. Each user keystroke rebuilds
 * the adapter's filteredItems from the full items list. Tapping an item writes it to the view
 * model's selectedItem and then triggers a back press, so the screen that opened this one can read
 * the choice from the shared view model.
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
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.adapters.ImageListAdapter
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.ScrollShadowController
import com.belsaro.helpers.ToolbarTransitions
import com.belsaro.viewmodel.ItemSelectionViewModel
import com.belsaro.helpers.EditTextClearer

internal class ImageListFragment : Fragment(), BackPressHandler {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.arg_fragment_image_list, container, false)

    /**
     * Comes from the activity's ViewModelProvider, so it is the same instance that other fragments
     * of that activity get.
     */
    private lateinit var viewModel: ItemSelectionViewModel
    private var shadowDecorator: ScrollShadowController? = null
    private var adapter: ImageListAdapter? = null
    /**
     * True while the view is being set up. The text watcher consumes it and onResume clears it.
     */
    var skipNextTextChange = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.setTranslationZ(view, 2.0f)
        hideKeyboard(view)

        viewModel = ViewModelProvider(requireActivity()).get(ItemSelectionViewModel::class.java)
        skipNextTextChange = true
        // The choice is stored before the back press, so the value is in place before navigation
        // back begins.
        adapter = ImageListAdapter {
            selectItem(this, it)
            requireActivity().onBackPressed()
        }

        requireView().findViewById<TextView>(R.id.toolbarTitleTextView).text = viewModel.selectedCategory
        adapter?.apply {
            // The !! requires viewModel.items to be set before this screen opens; if it is null,
            // view creation throws. toList gives the adapter its own copy rather than the view
            // model's list.
            viewModel.items!!.toList().let {
                items.clear()
                items.addAll(it)
            }
        }
        adapter?.notifyDataSetChanged()

        val searchEditText = requireView().findViewById<AppCompatEditText>(R.id.searchEditText)
        searchEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // `skipNextTextChange` is reset in onViewCreated and dropped in onResume, so after
                // every view recreation restored field text is wiped instead of filtered.
                // Clearing the text triggers another change, which then runs the filter
                // with blank text and resets it.
                if (skipNextTextChange) {
                    // A change made while the view state is restored only clears the field
                    requireView().findViewById<AppCompatEditText>(R.id.searchEditText).editableText.clear()
                    skipNextTextChange = false
                } else {
                    adapter?.let { adapter ->
                        val s1 = s.toString()
                        // A blank query, whether empty or only spaces, clears both filterQuery and
                        // filteredItems.
                        if (s1.isBlank()) {
                            adapter.filterQuery = null
                            adapter.filteredItems.clear()
                        } else {
                            adapter.filterQuery = s1
                            adapter.filteredItems.clear()
                            // An item matches when its title contains any space-separated word of
                            // the query, ignoring case. It also matches when its lowercased
                            // subtitle contains the whole query. For example, the query "red car"
                            // keeps an item titled "Car Rental" because "car" matches "Car".
                            adapter.filteredItems.addAll(adapter.items.filter {
                                s1.split(" ").any { str -> it.title.contains(str, true) } ||
                                        it.subtitle?.toLowerCase()?.contains(s1) ?: false
                            })
                        }
                    }
                    adapter?.notifyDataSetChanged()
                }
            }

        })
        // The clear button is attached together with a collapse transition built for the
        // countryListView view.
        EditTextClearer.attachClearButton(searchEditText,
            ToolbarTransitions.collapseTransition.invoke(view.findViewById(R.id.countryListView)))


        view.findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
            requireActivity().onBackPressed()
        }

        // One span in vertical orientation lays the items out as a single-column list.
        val layoutManager = GridLayoutManager(view.findViewById<RecyclerView>(R.id.list).context, 1)
        layoutManager.orientation = RecyclerView.VERTICAL

        requireView().findViewById<RecyclerView>(R.id.list).run {
            this.layoutManager = layoutManager
            adapter = this@ImageListFragment.adapter
            adapter?.notifyDataSetChanged()
            // The shadow controller is given the RecyclerView and the shadowLine view, and is kept
            // in shadowDecorator.
            shadowDecorator = ScrollShadowController(this, view.findViewById(R.id.shadowLine))
        }
    }

    override fun handleBackPress(): Boolean {
        findNavController().popBackStack()
        return true
    }

    override fun onResume() {
        super.onResume()
        // The view can be null here, in which case the keyboard is left as it is.
        view?.let { hideKeyboard(it) }
        // From this point on, text changes are treated as user edits and run the filter.
        skipNextTextChange = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Hides the soft keyboard for the window the given view belongs to. A flags value of 0
         * sets no extra hide conditions.
         */
        private fun hideKeyboard(view: View) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        /**
         * Lives in the companion but reaches the private viewModel through the passed fragment.
         * That fragment must already have run onViewCreated, or the lateinit field is unset.
         */
        private fun selectItem(fragment: ImageListFragment, item: ImageListAdapter.AuthFieldOption) {
            fragment.viewModel.selectedItem.value = item
        }
    }
}

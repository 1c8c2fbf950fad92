/*
 * Shows a searchable list of link items (data partners) with category tabs, either for all
 * partners or narrowed to one platform whose id arrives in the "singlePlatformId" argument.
 * onViewCreated gets activity-scoped view models, clears earlier link and login state, and
 * observes search results, the animated category list, errors and token expiry. It then wires the
 * tabs, the debounced search field and the two adapters. Text changes and tab clicks feed
 * searchQuery, currentTab and selectedPlatformId into SearchViewModel.search, and the observers
 * use the same three values to choose between the results list, the animated list and the empty
 * placeholder. A click on an item goes through onPartnerClicked, which enters search mode, calls
 * the can't-find callback, opens this list again for a grouping, or sets the link step and
 * navigates to the partner screen.
 */
package com.belsaro.fragments

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.adapters.AnimatedListAdapter
import com.belsaro.adapters.DataPartnersAdapter
import com.belsaro.api.Api
import com.belsaro.api.analytics.EventProperties
import com.belsaro.api.model.ConnectionStatus
import com.belsaro.api.model.ErrorScreen
import com.belsaro.api.model.ItemSearchResponse
import com.belsaro.components.AutoScrollingRecyclerView
import com.belsaro.components.CategorySwitchContainer
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.BiTracker
import com.belsaro.helpers.AccountUtils
import com.belsaro.helpers.Event
import com.belsaro.helpers.FlagUrlProvider
import com.belsaro.helpers.NavigationHelper
import com.belsaro.helpers.PartnerLogoHelper
import com.belsaro.helpers.RequestId
import com.belsaro.helpers.SafeGridLayoutManager
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.ScrollShadowController
import com.belsaro.helpers.TrackEvents
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.ErrorMessageViewModel
import com.belsaro.viewmodel.ItemListViewModel
import com.belsaro.viewmodel.ItemSelectionViewModel
import com.belsaro.viewmodel.ItemListViewModel.ItemsErrorHandler
import com.belsaro.viewmodel.ItemListViewModel.ItemsLoadedHandler
import com.belsaro.viewmodel.LinkRequest
import com.belsaro.viewmodel.LinkViewModel
import com.belsaro.viewmodel.SearchViewModel
import com.belsaro.viewmodel.LoginFormViewModel
import java.math.BigInteger
import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.belsaro.helpers.EditTextClearer

class ListFragment : Fragment(), BackPressHandler {

    /**
     * Category filter passed to SearchViewModel.search and, for tabs other than ALL, used as the
     * animated list's listener. The string is what BI tracking reports as the "tab" property when
     * an item is clicked.
     */
    enum class TabType(val string: String) {
        ALL("All"),
        EMPLOYERS("employer"),
        GIG("gig"),
        PAYROLL("payroll")
    }

    /**
     * All view models come from the activity scope in onViewCreated, so their state outlives this
     * fragment's view and is shared with other fragments of the same activity.
     */
    private lateinit var listModel: SearchViewModel
    private lateinit var animatedListModel: ItemListViewModel
    private lateinit var internalErrorModel: ErrorMessageViewModel
    private lateinit var appModel: LinkViewModel
    private lateinit var accountModel: AccountViewModel
    /**
     * Both adapters stay null unless the configured apiHost is not empty. The observers use safe
     * calls, so results that arrive without an adapter still change visibility but fill no list.
     */
    private var listAdapter: DataPartnersAdapter? = null
    private var animatedListAdapter: AnimatedListAdapter? = null
    /**
     * Kept on the fragment instance, not the view, so animateItems is forced on only in the first
     * onViewCreated. A later view for the same instance keeps the new adapter's default.
     */
    private var firstLoad = true
    // if a logo id is passed, we focus on just a single platform.
    private var selectedPlatformId: String? = null
    /**
     * Survives view re-creation. onViewCreated calls updateTabStyles, so the highlighted tab
     * matches this value.
     */
    private var currentTab: TabType = TabType.ALL

    private lateinit var scrollShadow: ScrollShadowController

    /**
     * Holds the pending debounced search. Each text change cancels the previous job, so only the
     * last change within 200 ms reaches listModel.search.
     */
    private var searchJob: Job? = null

    /**
     * Together with textClearPending, this swallows the first text change after the view is set
     * up. On the first view both are true, so that change is dropped without a search; for
     * example, setText(selectedAccountId) further down is dropped while its search is issued
     * directly. On a later view textClearPending is already false, so the field is cleared
     * instead.
     */
    private var ignoreTextChange:Boolean = true
    private var textClearPending:Boolean = true

    /**
     * The shared element transition is only set when the caller passes isFromIntro as true; in
     * every other case the default enter transition is used.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(arguments?.getBoolean("isFromIntro") == true){
            sharedElementEnterTransition = TransitionInflater.from(requireContext())
                .inflateTransition(R.transition.arg_change_image_transform)
        }
    }

    /**
     * Inflates without attaching (false); the fragment manager adds the returned view to the
     * container.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.arg_fragment_list, container, false)

    /**
     * The order of steps matters. View models are fetched first, leftover link and login state is
     * cleared, and only then are observers, tabs, toolbar and search field set up. The observers
     * read scrollShadow, which is assigned later in this method, but LiveData delivers only once
     * the view lifecycle has started, so no callback runs before it is set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // this logo id is only present when the list is limited to one platform.
        val logoId = arguments?.getString("singlePlatformId")
        if(logoId!=null){
            // Only a list narrowed to one platform gets a small Z translation of 0.5, which draws
            // it above sibling views left at zero Z.
            ViewCompat.setTranslationZ(view, 0.5F)
        }

        hideKeyboard(view)

        listModel = ViewModelProvider(requireActivity()).get(SearchViewModel::class.java)
        animatedListModel = ViewModelProvider(requireActivity()).get(ItemListViewModel::class.java)
        internalErrorModel = ViewModelProvider(requireActivity()).get(ErrorMessageViewModel::class.java)
        appModel = ViewModelProvider(requireActivity()).get(LinkViewModel::class.java)
        accountModel = ViewModelProvider(requireActivity()).get(AccountViewModel::class.java)

        val loginFormModel = ViewModelProvider(requireActivity()).get(LoginFormViewModel::class.java)
        // The login form model and the selection model are cleared on every view creation. Each
        // visit to the list starts without an earlier query, field values or selection.
        loginFormModel.fieldValues = null
        loginFormModel.query = null
        loginFormModel.resultsByCategory = mutableMapOf()
        val itemSelectionVm = ViewModelProvider(requireActivity()).get(ItemSelectionViewModel::class.java)
        itemSelectionVm.reset()

        val logoImg: AppCompatImageView = requireView().findViewById(R.id.logoHolder)
        PartnerLogoHelper.loadImageInto(appModel.loadLogoUrl(), logoImg, null, null)

        // When the link view model reports finished, the accounts are reloaded and the resulting
        // status is passed on to accountModel.
        appModel.finished.observe(viewLifecycleOwner, Observer { finished: Boolean ->
            if (finished) {
                listModel.loadAccounts{
                    accountModel.postStatus(it)
                }
            }
        })

        // Replaces the search list's items and decides what is visible. Non-empty results always
        // show the results list. Empty results on ALL show the placeholder only for a blank query
        // with no platform. Empty results on another tab with a blank query show the animated list
        // instead. Example: tab GIG, query "", no results gives the animated container VISIBLE and
        // the results list GONE.
        listModel.searchResults
            .observe(viewLifecycleOwner, Observer { items: List<DataPartnersAdapter.PartnerItem> ->
                val adapter = listAdapter
                if (adapter != null) {
                    // The diff has to be computed before adapter.items is cleared, because the
                    // callback is given the adapter's current list alongside the new one.
                    val diffResult =
                        DiffUtil.calculateDiff(DataPartnersAdapter.PartnerDiffCallback(items, adapter.items))
                    adapter.items.clear()
                    adapter.items.addAll(items)
                    diffResult.dispatchUpdatesTo(adapter)
                }

                // animate items when the search result is empty
                if(items.isEmpty()){ listAdapter?.animateItems = true }

                listAdapter?.notifyDataSetChanged()
                scrollShadow.updateScrollOffset(0)
                if(items.isNotEmpty()){
                    setEmptyPlaceholderVisible(false)
                    requireView().findViewById<ConstraintLayout>(R.id.animatedItemListContainer).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.listDataPartnersRecyclerView).visibility = View.VISIBLE
                }else if (currentTab == TabType.ALL){
                    if(isEmptyQuery() && selectedPlatformId == null){
                        setEmptyPlaceholderVisible(true)
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.animatedItemListContainer).visibility = View.GONE
                } else {
                    setEmptyPlaceholderVisible(false)
                    if (isEmptyQuery()) {
                        requireView().findViewById<ConstraintLayout>(R.id.animatedItemListContainer).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.listDataPartnersRecyclerView).visibility = View.GONE
                    }
                }
            })

        // Fills the horizontal auto-scrolling list. Listeners are attached only while its
        // listening flag is false, so repeated results do not stack draw or scroll listeners.
        // lastDrawTime starts at the current uptime so the first draw measures from now.
        animatedListModel.itemsResult.observe(viewLifecycleOwner){
            val adapter = animatedListAdapter
            if(adapter != null){
                val diffResult = DiffUtil.calculateDiff(
                    AnimatedListAdapter.ListDiffCallback(it, adapter.items)
                )
                adapter.items.clear()
                adapter.items.addAll(it)
                diffResult.dispatchUpdatesTo(adapter)
            }

            animatedListAdapter?.notifyDataSetChanged()
            scrollShadow.updateScrollOffset(0)
            val animatedList: AutoScrollingRecyclerView = requireView().findViewById(
                R.id.animatedListRecyclerView
            )
            if(!animatedList.listening){
                animatedList.listening = true
                animatedList.lastDrawTime = SystemClock.uptimeMillis()
                animatedList.viewTreeObserver.addOnDrawListener(animatedList.drawListener)
                animatedList.addOnScrollListener(AutoScrollingRecyclerView.ScrollTracker(animatedList))
            }

            // An empty animated result hides the whole container, whatever tab is selected.
            if(it.isEmpty()){
                requireView().findViewById<ConstraintLayout>(R.id.animatedItemListContainer).visibility = View.GONE
            }
        }

        // getContentIfNotHandled is only called while the list is the current destination. Errors
        // that arrive while another screen is on top are not read here. A read error is handed to
        // the error view model before the error screen replaces this one.
        listModel.errors.observe(viewLifecycleOwner) { event: Event<Throwable?> ->
            if(isOnListDestination()) {
                val throwable = event.getContentIfNotHandled()
                if (throwable != null) {
                    internalErrorModel.errorEvent.value = throwable
                    NavigationHelper.navigateReplace(findNavController(), R.id.errorFragment, null)
                }
            }
        }

        // Unlike the error observer, this reads the event before checking the destination. The
        // token-expired screen replaces the list only when the content is true and the list is
        // current.
        Api.instance.showTokenExpireError.observe(viewLifecycleOwner) {
            val tokenExpired = it.getContentIfNotHandled()
            if (tokenExpired != null && tokenExpired){
                if(isOnListDestination()) {
                    NavigationHelper.navigateReplace(findNavController(), R.id.tokenExpireFragment, null)
                }
            }
        }

        // Each tab button records its tab first, then calls reloadList, which reads currentTab for
        // both the restyle and the search.
        requireView().findViewById<Button>(R.id.allTabButton).setOnClickListener {
            currentTab = TabType.ALL
            reloadList()
        }
        requireView().findViewById<Button>(R.id.employersTabButton).setOnClickListener {
            currentTab = TabType.EMPLOYERS
            reloadList()
        }
        requireView().findViewById<Button>(R.id.gigTabButton).setOnClickListener {
            currentTab = TabType.GIG
            reloadList()
        }
        requireView().findViewById<Button>(R.id.payrollTabButton).setOnClickListener {
            currentTab = TabType.PAYROLL
            reloadList()
        }

        updateTabStyles()

        FlagUrlProvider.hideExcludedTabs(requireView().findViewById(R.id.typeButtonContainer),
            requireView().findViewById(R.id.employersTabButton),
            requireView().findViewById(R.id.gigTabButton),
            requireView().findViewById(R.id.payrollTabButton))

        // Placeholder texts come from config and are shown at once. Later result and text changes
        // may hide them again.
        requireView().findViewById<TextView>(R.id.emptyListPlaceholderTitle).text = Belsaro.instance.config.searchScreenTitle
        requireView().findViewById<TextView>(R.id.emptyListPlaceholderSubtitle).text = Belsaro.instance.config.searchScreenSubtitle
        setEmptyPlaceholderVisible(true)

        // clear previous values
        appModel.accountId.value = null
        appModel.pluginData.value = null

        // if we are starting with a specific platform, kick off the search for it.
        if(logoId != null){
            // start new search
            listModel.reset()
            listModel.filter = logoId
            listModel.searchTerm = null
            listModel.tab = null
            listModel.searchLinkItems()
            selectedPlatformId = logoId
            accountModel.isSyncing = true
        }


        // Exactly one of back or close is visible, since showBackButton is the negation of
        // showCloseButton.
        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).visibility = if(showBackButton()) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).visibility = if(showBackButton()) View.GONE else View.VISIBLE

        requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).setOnClickListener {
            // Sets the analytics environment field before the activity is finished and the
            // keyboard hidden.
            Belsaro.instance.segment?.environment = "x"
            finishActivity()
        }

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
            requireActivity().onBackPressed()
        }

        val listRecycler: RecyclerView = requireView().findViewById(R.id.listDataPartnersRecyclerView)
        val shadowLine: ConstraintLayout = requireView().findViewById(R.id.shadowLine)
        scrollShadow = ScrollShadowController(listRecycler, shadowLine)

        // Adapters, the search watcher, layout managers and the single-platform header are only
        // set up when the configured apiHost is not empty.
        if(Belsaro.instance.config.apiHost != ""){

            // Re-armed on every view creation, so the first text change of this view is swallowed;
            // see the field comment.
            ignoreTextChange = true

            // build searchlistadapter
            listAdapter = DataPartnersAdapter(
                accountProvider = { item: DataPartnersAdapter.PartnerItem ->
                    listModel.accountsResponse?.results?.firstOrNull { it.id == item.accountId }
                },
                onPartnerClicked = { onPartnerClicked(it) }
            )

            // build animated list adapter
            animatedListAdapter = AnimatedListAdapter(
                animatedListModel,
                onDataPartnerClicked = { onPartnerClicked(it) }
            )

            // observe search term, and search list data on change
            val search = requireView().findViewById<AppCompatEditText>(R.id.searchEditText)
            search.addTextChangedListener(object:TextWatcher{
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                // When the first change is swallowed, it is either dropped (first view) or used to
                // clear the field (later views). Both flags are then turned off, so every
                // following change searches.
                override fun onTextChanged(q: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    if(ignoreTextChange){
                        if(!textClearPending){
                            requireView().findViewById<AppCompatEditText>(R.id.searchEditText).editableText.clear()
                        }
                        textClearPending = false
                        ignoreTextChange = false
                        return
                    }

                    val query = q.toString()
                    searchJob?.cancel()

                    // Launched in the view lifecycle scope, so it is cancelled with the view.
                    // searchQuery is only updated after the 200 ms delay, so reloadList and
                    // onPartnerClicked see the last query that finished its debounce, not text
                    // typed within the last 200 ms.
                    searchJob = viewLifecycleOwner.lifecycleScope.launch{
                        delay(200)
                        searchQuery = query
                        listModel.search(query, selectedPlatformId, currentTab)

                        // A blank query on a tab other than ALL with no platform shows the
                        // animated list. Every other case, including any non-blank query, shows
                        // the results list.
                        if(isEmptyQuery()){
                            if(selectedPlatformId.isNullOrBlank() && currentTab != TabType.ALL){
                                requireView().findViewById<ConstraintLayout>(R.id.animatedItemListContainer).visibility = View.VISIBLE
                                requireView().findViewById<RecyclerView>(R.id.listDataPartnersRecyclerView).visibility = View.GONE
                            } else {
                                requireView().findViewById<ConstraintLayout>(R.id.animatedItemListContainer).visibility = View.GONE
                                requireView().findViewById<RecyclerView>(R.id.listDataPartnersRecyclerView).visibility = View.VISIBLE
                            }
                        } else {
                            requireView().findViewById<ConstraintLayout>(R.id.animatedItemListContainer).visibility = View.GONE
                            requireView().findViewById<RecyclerView>(R.id.listDataPartnersRecyclerView).visibility = View.VISIBLE
                        }

                        // Hides the placeholder for any non-blank query, or for a blank query on a
                        // single platform. A blank query on the full list leaves it unchanged.
                        if (isEmptyQuery()) {
                            if (!selectedPlatformId.isNullOrBlank()) {
                                setEmptyPlaceholderVisible(false)
                            }
                        } else {
                            setEmptyPlaceholderVisible(false)
                        }
                    }
                }

                override fun afterTextChanged(p0: Editable?) {
                }

            })

            val searchEditText = requireView().findViewById<AppCompatEditText>(R.id.searchEditText)
            // On focus, the search is tracked and the icon switches to the coloured version;
            // losing focus restores the black-and-white icon. On a single platform it also
            // animates over 300 ms.
            EditTextClearer.attachClearButton(searchEditText) { _, hasFocus: Boolean ->
                if(hasFocus){
                    Belsaro.instance.segment?.trackEvent(TrackEvents.SEARCH_FOCUS, null)
                    requireView().findViewById<AppCompatImageView>(R.id.searchIcon)?.setImageResource(R.drawable.arg_ic_search_icon_colored)
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.searchIcon)?.setImageResource(R.drawable.arg_ic_search_bw)
                }
                // The spacer height is the platform info height times the animated value, and the
                // info alpha is one minus that value. Example: with info 200 px high and value
                // 0.5, the spacer is 100 px and alpha is 0.5, so the info fades as the field moves
                // up.
                if(!selectedPlatformId.isNullOrBlank()){
                    // animate the spacer above the search field and fade the platform info.
                    val animator: ValueAnimator = if (hasFocus) {
                        ValueAnimator.ofFloat(0f, 1f)
                    } else {
                        ValueAnimator.ofFloat(1f, 0f)
                    }
                    animator.addUpdateListener {
                        val value = it.animatedValue as Float
                        requireView().findViewById<ConstraintLayout>(R.id.searchLayoutTopMarginView).layoutParams.height = (requireView().findViewById<ConstraintLayout>(R.id.platformInfoWrapper).height * value).toInt()
                        requireView().findViewById<ConstraintLayout>(R.id.searchLayoutTopMarginView).requestLayout()
                        requireView().findViewById<ConstraintLayout>(R.id.platformInfoWrapper).alpha = 1F - value
                    }
                    animator.duration = 300
                    animator.start()
                }
            }

            val searchRecycler = requireView().findViewById<RecyclerView>(R.id.listDataPartnersRecyclerView)
            searchRecycler.layoutManager = SafeGridLayoutManager(searchRecycler.context, 1)
            searchRecycler.adapter = listAdapter

            val animatedList = requireView().findViewById<AutoScrollingRecyclerView>(R.id.animatedListRecyclerView)
            animatedList.layoutManager = SafeGridLayoutManager(animatedList.context, RecyclerView.HORIZONTAL)
            animatedList.adapter = animatedListAdapter
            // Leaves the animated list's listening flag to the observer above, which attaches
            // listeners again whenever the flag is false.
            requireView().findViewById<AutoScrollingRecyclerView>(R.id.animatedListRecyclerView).stopListening()
            // The header reads the item chosen by listModel.selectItem before this list was
            // pushed. Its name is longName, falling back to name, falling back to "". Example:
            // longName null and name "Acme" gives "Acme" in the title, the info text and the hint.
            if(hasSinglePlatform() == true){
                val selectedItem = listModel.selectedItem
                // unpack item to get logo and name
                requireView().findViewById<ConstraintLayout>(R.id.platformInfoWrapper).visibility = View.VISIBLE
                requireView().findViewById<CategorySwitchContainer>(R.id.typeButtonContainer).visibility = View.GONE
                val platformName = selectedItem?.dataPartner?.longName ?: selectedItem?.dataPartner?.name ?: ""
                requireView().findViewById<AppCompatTextView>(R.id.listSinglePlatformInfoText).text = getString(R.string.arg_list_single_platform_info, platformName ?: "")
                requireView().findViewById<TextView>(R.id.singlePlatformTitle).text = platformName
                requireView().findViewById<AppCompatEditText>(R.id.searchEditText).hint = getString(R.string.arg_search_platform_placeholder, platformName ?: "")
                if(selectedItem != null){
                    // show the logo after a short delay
                    selectedItem.dataPartner?.let {
                        // The logo is set 100 ms after posting, on a Handler of this thread; the
                        // item is captured when the post is made.
                        Handler().postDelayed({
                            showSinglePlatformLogo(it)
                        }, 100)
                    }
                }
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.platformInfoWrapper).visibility = View.GONE
                requireView().findViewById<AppCompatEditText>(R.id.searchEditText).hint = getString(R.string.arg_search_placeholder)
            }
            accountModel.reset()
        }

        Belsaro.instance.segment?.trackScreen(ScreenEvents.ITEM_LIST, null)

        if(Belsaro.instance.publicBi != null){
            BiTracker.track("search - opened", null, null, mapOf())
        }

        // Only the full list (no platform argument) auto-focuses search and restores a previous
        // term.
        if(logoId == null){
            // focus on search if we have no filters
            if(listModel.selectedAccountId.isNullOrBlank() || Belsaro.instance.isMultipleCustomPartners){
                requireView().findViewById<AppCompatEditText>(R.id.searchEditText)?.requestFocus()
                requireView().findViewById<AppCompatEditText>(R.id.searchEditText)?.callOnClick()

                // show the keyboard after a short delay.
                val timer = Timer("SettingUp", false)
                timer.schedule(object: TimerTask() {
                    override fun run() {
                        context?.getSystemService(Context.INPUT_METHOD_SERVICE).run {
                            val imm = this as InputMethodManager?
                            imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                        }
                    }
                }, 500)
            }
            // search to ensure base results if an account search term is present OR if multiple custom partners
            if(!listModel.selectedAccountId.isNullOrBlank() || Belsaro.instance.isMultipleCustomPartners){
                requireView().findViewById<AppCompatEditText>(R.id.searchEditText).setText(listModel.selectedAccountId)
                listModel.search(listModel.selectedAccountId, null, currentTab)
            }
        }

        if(firstLoad){
            listAdapter?.animateItems = true
            firstLoad = false
        }
    }

    /**
     * Reads the argument again on each call, so it matches the logoId checked in onViewCreated.
     */
    private fun hasSinglePlatform(): Boolean {
        return arguments?.getString("singlePlatformId") != null
    }


    override fun onResume() {
        super.onResume()
        // ensure keyboard is closed
        view?.let { hideKeyboard(it) }
    }

    /**
     * Hides the keyboard and clears the model's search before popping, so a list shown again
     * starts without this query. It returns true in every case.
     */
    override fun handleBackPress(): Boolean {
        view?.let { hideKeyboard(it) }
        listModel.clearSearch()
        findNavController().popBackStack()
        return true
    }

    /**
     * Stores the current query in selectedAccountId so the next list view can restore it.
     * Analytics records a blank query as null.
     */
    private fun onPartnerClicked(c:DataPartnersAdapter.PartnerItem){
        listModel.selectedAccountId = searchQuery

        // we record the search term as null if it is blank.
        val searchTerm = if(searchQuery.isNullOrBlank())null else searchQuery
        // Rank is 1-based: the third item gives 3. An item not in the results (-1), or no results
        // at all, gives null.
        val position = listModel.searchResults.value?.indexOf(c)?.let { if(it != -1)(it+1) else null }
        Belsaro.instance.segment?.trackEvent(TrackEvents.LINK_ITEM_CLICKED, EventProperties(
            term = searchTerm,
            linkItem = c.dataPartner.id,
            rank = position
        ))
        if(Belsaro.instance.publicBi != null){
            BiTracker.track("search - link item selected", null, null, mapOf(
                Pair("term", searchTerm),
                Pair("tab", currentTab.string),
            ))
        }
        // A can't-find item first puts the user into search mode: it focuses the field, scrolls to
        // the top and stops. Once the model has a search term, it calls the configured callback
        // with the field text and finishes the activity. Without a callback, nothing more happens.
        val isCantFindmode = listModel.searchTerm != null
        if(c.isCantFindLink){
            if(!isCantFindmode){
                // go into search mode
                requireView().findViewById<AppCompatEditText>(R.id.searchEditText).requestFocus()
                requireView().findViewById<RecyclerView>(R.id.listDataPartnersRecyclerView).smoothScrollToPosition(0)
                return
            } else {
                val callback = Belsaro.instance.config.onCantFindLinkItemClicked
                if(callback != null){
                    val cantFindPartnerName = requireView().findViewById<AppCompatEditText>(R.id.searchEditText).text.toString()
                    callback.invoke(cantFindPartnerName)
                    finishActivity()
                }
                return
            }
        }

        // a grouping is not selected; open the list again limited to that platform.
        if(c.dataPartner.isGrouping){
            // The item is selected in listModel before the push, because the new list's
            // onViewCreated reads listModel.selectedItem for its name and logo.
            val searchArgs = Bundle()
            searchArgs.putString("singlePlatformId", c.dataPartner.id)
            listModel.selectItem(LinkRequest(c.dataPartner, c.partnerHint, c.status, c.errorCode, c.accountId, c.subStatus, c.message))
            NavigationHelper.navigatePush(findNavController(), R.id.listFragment, searchArgs)
            return
        }

        // Attempt to find accountId
        // First check if the item has an accountId
        // Then lookup the accountId from the accountResponse
        if(c.accountId.isNullOrBlank()){
            val accounts = listModel.accountsResponse?.results
            if(accounts != null){
                val account = accounts.firstOrNull { it.dataPartner == c.dataPartner.id }
                account?.let{ acc ->
                    c.status = acc.connection?.status
                    c.errorCode = acc.connection?.errorCode
                    c.accountId = acc.id
                    c.subStatus = acc.payDistribution?.status
                }
            }
        }

        appModel.setStep(LinkRequest(c.dataPartner, c.partnerHint, c.status, c.errorCode, c.accountId, c.subStatus, c.message))

        // Keeps the link view model and analytics on the same account id, which may be null when
        // no account was found.
        appModel.accountId.value = c.accountId
        Belsaro.instance.segment?.accountId = c.accountId

        // null when no accounts response is loaded or no account has this id. The partner screen
        // then receives a null wasConnected.
        val account = listModel.accountsResponse?.results?.firstOrNull { it.id == c.accountId }
        accountModel.accountLiveData.value = account

        // Only an ERROR status with the "auth_required" error code posts the login-update
        // validation error, before navigating to the partner screen.
        if(c.status == ConnectionStatus.ERROR && c.errorCode == "auth_required"){
            accountModel.postValidationError(ErrorScreen("Your username and password combination has changed.", "loginUpdate"))
        }

        NavigationHelper.navigateToPartnerScreen(this, false, c, account?.wasConnected, null)
    }

    private fun isOnListDestination(): Boolean {
        return findNavController().currentDestination?.id == R.id.listFragment
    }

    private var searchQuery: String? = null
    /**
     * Restyles the tabs and searches again with the last debounced query, the platform and the new
     * tab. Only tabs other than ALL also request 15 items for the animated list.
     */
    private fun reloadList(){
        updateTabStyles()
        listModel.search(searchQuery, selectedPlatformId, currentTab)

        if (currentTab != TabType.ALL) {
            animatedListModel.listener = if (currentTab == TabType.ALL) null else currentTab
            // Kotlin's % keeps the sign of Random.nextInt(), so requestId falls in -99999..99999.
            // The key given to ItemsLoadedHandler is derived from the same id through
            // RequestId.next().
            val requestId = Random.nextInt() % 100000
            val requestKey: BigInteger = RequestId(requestId).next()

            Api.instance.getLinkItemsList(
                Belsaro.instance.config.linkItems, 15, animatedListModel.sessionId, animatedListModel.userId, animatedListModel.listener, requestId, ItemsLoadedHandler(
                    animatedListModel,
                    requestKey
                ), ItemsErrorHandler(animatedListModel)
            )
        }
    }

    /**
     * Close is shown for the full list when multiple custom partners are configured, or for a
     * single platform when AccountUtils reports accounts. Example: single platform with no
     * accounts gives false, so the back button is shown.
     */
    private fun showCloseButton(): Boolean{
        val showWhenMultiplePartners = !hasSinglePlatform() && Belsaro.instance.isMultipleCustomPartners
        val showWhenSinglePartnerError = hasSinglePlatform() && AccountUtils.hasAccounts(accountModel)
        return showWhenMultiplePartners || showWhenSinglePartnerError
    }

    private fun showBackButton(): Boolean{
        return !showCloseButton()
    }

    /**
     * With multiple custom partners the query never counts as empty. Otherwise null, "" or
     * whitespace-only counts as empty.
     */
    private fun isEmptyQuery(): Boolean{
        return searchQuery.isNullOrBlank() && !Belsaro.instance.isMultipleCustomPartners
    }

    private fun showSinglePlatformLogo(item: ItemSearchResponse.Item){
        PartnerLogoHelper.setPartnerLogo(requireView().findViewById<AppCompatImageView>(R.id.listSinglePlatformLogo), item, null, null)
    }

    /**
     * Sets every tab to grey with its plain icon; ALL has no icon. updateTabStyles calls this
     * first, so exactly one tab ends up blue.
     */
    private fun resetTabColors() {
        requireView().findViewById<Button>(R.id.allTabButton).setTextColor(
            ContextCompat.getColor(requireContext(), R.color.arg_colorGrey60)
        )
        requireView().findViewById<Button>(R.id.employersTabButton).setTextColor(
            ContextCompat.getColor(requireContext(), R.color.arg_colorGrey60)
        )
        requireView().findViewById<Button>(R.id.employersTabButton).setCompoundDrawablesWithIntrinsicBounds(R.drawable.arg_ic_employers, 0, 0, 0)
        requireView().findViewById<Button>(R.id.gigTabButton).setTextColor(
            ContextCompat.getColor(requireContext(), R.color.arg_colorGrey60)
        )
        requireView().findViewById<Button>(R.id.gigTabButton).setCompoundDrawablesWithIntrinsicBounds(R.drawable.arg_ic_gig, 0, 0, 0)
        requireView().findViewById<Button>(R.id.payrollTabButton).setTextColor(
            ContextCompat.getColor(requireContext(), R.color.arg_colorGrey60)
        )
        requireView().findViewById<Button>(R.id.payrollTabButton).setCompoundDrawablesWithIntrinsicBounds(R.drawable.arg_ic_payroll, 0, 0, 0)
    }

    private fun updateTabStyles() {
        resetTabColors()
        when(currentTab){
            TabType.ALL -> {
                requireView().findViewById<Button>(R.id.allTabButton).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.arg_LinkItemTagBlue)
                )
            }
            TabType.EMPLOYERS -> {
                requireView().findViewById<Button>(R.id.employersTabButton).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.arg_LinkItemTagBlue)
                )
                requireView().findViewById<Button>(R.id.employersTabButton).setCompoundDrawablesWithIntrinsicBounds(R.drawable.arg_ic_employers_blue, 0, 0, 0)
            }
            TabType.GIG -> {
                requireView().findViewById<Button>(R.id.gigTabButton).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.arg_LinkItemTagBlue)
                )
                requireView().findViewById<Button>(R.id.gigTabButton).setCompoundDrawablesWithIntrinsicBounds(R.drawable.arg_ic_gig_blue, 0, 0, 0)
            }
            TabType.PAYROLL -> {
                requireView().findViewById<Button>(R.id.payrollTabButton).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.arg_LinkItemTagBlue)
                )
                requireView().findViewById<Button>(R.id.payrollTabButton).setCompoundDrawablesWithIntrinsicBounds(R.drawable.arg_ic_payroll_blue, 0, 0, 0)
            }
        }
    }

    /**
     * The keyboard is hidden before finishing, while the view still exists.
     */
    private fun finishActivity() {
        view?.let { hideKeyboard(it) }
        activity?.finish()
    }

    /**
     * Hides the soft keyboard for the window of the given view, using its window token.
     */
    private fun hideKeyboard(v: View) {
        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Title and subtitle follow the same rule written two ways: both are visible only when visible
     * is true and multiple custom partners are not configured.
     */
    private fun setEmptyPlaceholderVisible(visible: Boolean){
        val emptyTitleLayout = requireView().findViewById<TextView>(R.id.emptyListPlaceholderTitle)
        emptyTitleLayout.visibility = if(!Belsaro.instance.isMultipleCustomPartners && visible) View.VISIBLE else View.GONE
        val emptyLayout = requireView().findViewById<TextView>(R.id.emptyListPlaceholderSubtitle)
        emptyLayout.visibility = if(Belsaro.instance.isMultipleCustomPartners || !visible) View.GONE else View.VISIBLE
    }
}

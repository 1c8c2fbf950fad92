/*
 * Shows the login form for the data partner in the current link step, builds its credential fields
 * from the step's auth requirements, and submits them to create or update an account.
 * onViewCreated gets activity-scoped view models, sets a default country if none is chosen, styles
 * the connect button and creates the AuthFieldAdapter. It also registers observers: the step
 * observer refills that adapter and the header, and the error observers show a message or navigate
 * away. A valid submit registers two more observers: one asks for a "register" token per
 * institution slug, and one reacts to the finished flag by posting or putting the account and then
 * opening the connecting screen. Back, close and system back end in popping to the main activity's
 * root, pushing an error screen, or finishing the activity.
 */
package com.belsaro.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.adapters.AuthFieldAdapter
import com.belsaro.adapters.CountryAdapter
import com.belsaro.adapters.ImageListAdapter
import com.belsaro.api.Api
import com.belsaro.api.analytics.ActionRequest
import com.belsaro.api.analytics.EventProperties
import com.belsaro.api.analytics.UserRequest
import com.belsaro.api.model.ItemSearchResponse.Item
import com.belsaro.api.model.ErrorScreen
import com.belsaro.components.ActionSheetItem
import com.belsaro.components.ModalBottomSheet
import com.belsaro.helpers.AccountUtils
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.BiTracker
import com.belsaro.helpers.ColorThemes
import com.belsaro.helpers.DisplayUtils
import com.belsaro.helpers.ErrorMessages
import com.belsaro.helpers.NavigationHelper
import com.belsaro.helpers.PartnerLogoHelper
import com.belsaro.helpers.SafeGridLayoutManager
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.ScrollShadowController
import com.belsaro.helpers.TrackEvents
import com.belsaro.viewmodel.AccountCreateErrorHandler
import com.belsaro.viewmodel.AccountCreatedHandler
import com.belsaro.viewmodel.AccountModel
import com.belsaro.viewmodel.AccountUpdateErrorHandler
import com.belsaro.viewmodel.AccountUpdatedHandler
import com.belsaro.viewmodel.ActionSheetModel
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.AuthorisationListModel
import com.belsaro.viewmodel.CountryListViewModel
import com.belsaro.viewmodel.ImageListViewModel
import com.belsaro.viewmodel.InternalErrorModel
import com.belsaro.viewmodel.LinkRequest
import com.belsaro.viewmodel.OnTokenSuccess
import java.util.Locale

/**
 * handleBackPress always returns true, whichever route it takes.
 */
@Suppress("ClickableViewAccessibility")
class DataPartnerLoginFragment : Fragment(), BackPressHandler {
	private lateinit var accountModel: AccountModel
	private lateinit var internalErrorModel: InternalErrorModel
	private lateinit var colorThemes: ColorThemes
	private lateinit var actionSheetModel: ActionSheetModel

	private var viewInflated: Boolean = false
	private lateinit var appModel: AppModel
	private lateinit var countryModel: CountryListViewModel
	private lateinit var imageListMode: ImageListViewModel
	private lateinit var authorisationListModel: AuthorisationListModel
	/**
	 * Filled by the step observer through setDataPartner, so it stays null until the first step
	 * value is delivered. The analytics calls and submitLogin read it.
	 */
	private var dataPartner: Item? = null
	/**
	 * Created near the end of onViewCreated; stays null before that.
	 */
	private var authFieldAdapter: AuthFieldAdapter? = null
	private var scrollShadowHelper: ScrollShadowController? = null
	/**
	 * Set on the first valid submit and reset only when the view is created again, so the connect
	 * button does nothing more until then.
	 */
	private var isSubmitting = false

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		viewInflated = true

		return inflater.inflate(R.layout.arg_fragment_data_partner_login, container, false);
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// A translation Z of 1 draws this view above sibling views that have the default zero
		// elevation.
		ViewCompat.setTranslationZ(view, 1f)

		// Set Min-Height
		requireView().findViewById<ConstraintLayout>(R.id.scrollViewConstraint).minHeight =
			DisplayUtils.getContentHeight(requireActivity(), requireContext())

		// Each new view starts with the button enabled, even if an earlier view had already
		// submitted.
		isSubmitting = false

		// All these view models are scoped to the activity, so a country or image picked in a
		// pushed list screen is still here when this view is created again.
		accountModel = ViewModelProvider(requireActivity()).get(AccountModel::class.java)
		countryModel = ViewModelProvider(requireActivity()).get(CountryListViewModel::class.java)
		imageListMode = ViewModelProvider(requireActivity()).get(ImageListViewModel::class.java)
		authorisationListModel = ViewModelProvider(requireActivity()).get(AuthorisationListModel::class.java)
		appModel = ViewModelProvider(requireActivity()).get(AppModel::class.java)
		internalErrorModel =
			ViewModelProvider(requireActivity()).get(InternalErrorModel::class.java)
		actionSheetModel =
			ViewModelProvider(requireActivity()).get(ActionSheetModel::class.java)

		// Load Brand-Logo
		PartnerLogoHelper.loadImageInto(
			appModel.loadLogoUrl(),
			requireView().findViewById<AppCompatImageView>(R.id.logoLoginHolder),
			null,
			null
		)
		colorThemes = appModel.colorThemes

		// Only when no country is chosen yet. An empty or null network ISO falls back to "US". The
		// code is upper-cased, so "gb" becomes "GB", and the display name and dialing code are
		// derived from that region code.
		if (countryModel.selectedCountry.value == null) {
			val networkRegion = (this.activity?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkCountryIso
			val localRegion = if (networkRegion.isNullOrEmpty()) "US" else networkRegion
			val countryCode = localRegion.uppercase(Locale.getDefault())
			val locale = Locale("", countryCode)
			val phoneCode = countryModel.phoneUtil.getCountryCodeForRegion(countryCode)

			countryModel.selectedCountry.value =
				CountryAdapter.Country(locale.displayCountry, countryCode, phoneCode)
		}

		// LiveData delivers only once the view lifecycle is started, which is after onViewCreated
		// returns, so authFieldAdapter already exists when this first runs. The current step is
		// delivered again to each new view, for example after coming back from the country or
		// image list.
		appModel.step.observe(viewLifecycleOwner, { t ->
			if (countryModel.selectedCountry.value != null) {
				setCountry(countryModel.selectedCountry.value!!)
			}

			if (imageListMode.selectedItem.value != null) {
				// The image list's query is the field key that the selected option is stored
				// under.
				putAuthFieldValue(imageListMode.selectedItem.value!!, imageListMode.query ?: "")
			}

			// The step must carry auth requirements, because the !! throws on null.
			val authRequirements: Map<String, Item.AuthField> = t.dataPartner.authRequirements!!
			// Ascending by order, so fields with orders 3, 1, 2 are listed as 1, 2, 3.
			val sortedRequirements = authRequirements.toList().sortedBy { (_, value) -> value.order }

			authFieldAdapter?.let { adapter ->
				adapter.authFields.clear()
				adapter.authFields.addAll(sortedRequirements)
				// Every field starts empty. The two blocks below can then overwrite these blanks.
				adapter.values = sortedRequirements.map { (key) -> key to "" }.toMap().toMutableMap()

				// Saved field values are reused only when the search model's query equals the
				// current partner's id and the saved map is not empty.
				if(adapter.appModel.step.value?.dataPartner?.id == adapter.searchModel.query) {
					if (adapter.searchModel.fieldValues != null && adapter.searchModel.fieldValues!!.isNotEmpty()) {
						adapter.values = adapter.searchModel.fieldValues!!
					}
				}

				if(adapter.selections.isNotEmpty()) {
					// Each picked option replaces its field's value with the option's id; a null
					// option makes the !! throw.
					for((fieldName, item) in adapter.selections) {
						adapter.values[fieldName] = item!!.id
					}
				}

				adapter.visibility = sortedRequirements.map { (key) -> key to true }.toMap()
				adapter.notifyDataSetChanged()
			}

			// Must run before updatePartnerHeader and showConsentText, which read
			// dataPartner?.name.
			setDataPartner(t.dataPartner)

			updatePartnerHeader(t)
			showLoginHelpLink(t.dataPartner.loginUrl)
			showConsentText()
		})

		// getContentIfNotHandled hands the event out once. While another screen is the
		// destination, the event is left unconsumed here.
		accountModel.errorEvent.observe(viewLifecycleOwner, { e ->
			if (isOnLoginDestination()) {
				e.getContentIfNotHandled()?.let {
					internalErrorModel.errorEvent.value = it
					NavigationHelper.navigateReplace(findNavController(), R.id.errorFragment, null)
				}
			}
		})
		Api.instance.showTokenExpireError.observe(viewLifecycleOwner, { e ->
			if (isOnLoginDestination()) {
				e.getContentIfNotHandled()?.let {
					// Only a true payload opens the token-expired screen; false is consumed with
					// no effect.
					if (it) {
						NavigationHelper.navigateReplace(
							findNavController(), R.id.tokenExpireFragment, null
						)
					}
				}
			}
		})

		// A non-null error shows the message and moves the field list so its top sits under the
		// message. A null error only hides the text, and the constraint set here stays applied.
		// The current step must be set, because of the !!.
		accountModel.validationErrorLiveData.observe(viewLifecycleOwner, { h: ErrorScreen? ->
			if (h != null) {
				val companyName = Belsaro.instance.config.companyName
				val w = appModel.step.value!!
				requireView().findViewById<AppCompatTextView>(R.id.loginErrorText).visibility = View.VISIBLE
				val set = ConstraintSet()
				set.clone(requireView().findViewById<ConstraintLayout>(R.id.partnerHolder))
				set.connect(
					R.id.authFieldList,
					ConstraintSet.TOP,
					R.id.loginErrorText,
					ConstraintSet.BOTTOM
				)
				set.applyTo(requireView().findViewById<ConstraintLayout>(R.id.partnerHolder))
				requireView().findViewById<AppCompatTextView>(R.id.loginErrorText).text = ErrorMessages.getErrorMessage(h, companyName, w.dataPartner)
				requireView().findViewById<AppCompatTextView>(R.id.loginErrorText).visibility = View.VISIBLE
				// Errors whose screen is "loginUpdate" also change the title to the update
				// wording.
				if (h.screen == "loginUpdate") {
					requireView().findViewById<AppCompatTextView>(R.id.loginTitle).text = "Update Connection"
				}
				// The sheet opens only for a partner whose longName is exactly "misinformed", and
				// only while AccountUtils reports it as not yet handled.
				if (w.dataPartner.longName == "misinformed" && !AccountUtils.isMisinformedHandled(accountModel)) {
					showMisinformedSheet()
				}
			} else {
				requireView().findViewById<AppCompatTextView>(R.id.loginErrorText).visibility = View.GONE
			}
		})

		requireView().findViewById<AppCompatButton>(R.id.btnConnect).text =
			getString(R.string.arg_connect)
		requireView().findViewById<AppCompatButton>(R.id.btnConnect)
			.setTextColor(colorThemes.whiteColor)
		requireView().findViewById<AppCompatButton>(R.id.btnConnect)
			.setBackgroundResource(R.drawable.arg_rounded_corners_bg)
		// SRC_ATOP tints the rounded background with the accent color and keeps its shape.
		requireView().findViewById<AppCompatButton>(R.id.btnConnect).background.setColorFilter(
			colorThemes.accentColor,
			PorterDuff.Mode.SRC_ATOP
		)
		requireView().findViewById<AppCompatButton>(R.id.btnConnect).setOnClickListener {
			if (!isSubmitting) {
				// making sure that a client won't press the button multiple times
				submitLogin()
			}
		}

		val country = countryModel.selectedCountry.value
		val image = imageListMode.selectedItem.value
		// The three lambdas let the adapter open the country list, open the image list and hide
		// the keyboard without holding this fragment.
		authFieldAdapter = AuthFieldAdapter(
			authorisationListModel, accountModel,
			appModel,
			countryModel,
			imageListMode,
			activity as FragmentActivity,
			country,
			image,
			{ openCountryList() },
			{ openImageList() },
			{
				hideKeyboard(view)
			})

		requireView().findViewById<RecyclerView>(R.id.authFieldList).apply {
			// A grid with one span gives a single column of fields.
			layoutManager = SafeGridLayoutManager(context, 1)
			adapter = authFieldAdapter
		}

		// Read straight from the step, because the dataPartner field may not be set yet at this
		// point.
		val dataPartner = appModel.step.value?.dataPartner

		// Handle category partner hint
		var isCategory = false
		// A partner hint shows the hint row with its logo and marks the screen as a category
		// screen, which is reported as hintPresent.
		appModel.step.value?.partnerHint?.let { categoryPartnerDetail ->
			requireView().findViewById<ConstraintLayout>(R.id.loginHintWrapper).visibility =
				View.VISIBLE

			requireView().findViewById<ImageView>(R.id.loginHintLogoView).let { imageView ->
				PartnerLogoHelper.setPlaceholderLogo(
					imageView,
					categoryPartnerDetail.imageUrl,
					categoryPartnerDetail.keyLabel ?: ""
				)
			}

			isCategory = true
		}

		// Handle back/close events
		requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
			onBackClick()
		}
		requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).setOnClickListener {
			onCloseClick()
		}

		// Handle toolbar close button
		if (!AccountUtils.isSingleLinkItemHidden(accountModel)) {
			requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).visibility =
				View.GONE
			requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).visibility =
				View.VISIBLE
		}

		val accountId = accountModel.accountLiveData.value?.id
		// The full error message needs both a validation error and a partner. If either is
		// missing, this falls back to the raw message, or null when there is no error.
		val errorMessage =
			if( accountModel.validationErrorLiveData.value !=null && dataPartner != null) {
				ErrorMessages.getErrorMessage(
					accountModel.validationErrorLiveData.value!!,
					Belsaro.instance.config.companyName,
					dataPartner
				)
			} else {
				accountModel.validationErrorLiveData.value?.message
			}
		val errorCode = appModel.pluginData.value?.connection?.errorCode

		Belsaro.instance.segment?.trackScreen(
			ScreenEvents.LOGIN_OPEN, EventProperties(
				accountId = accountId,
				linkItem = dataPartner?.id,
				errorCode = errorCode,
				errorMessage = errorMessage,
				hintPresent = isCategory
			)
		)

		// The BI event is sent only when publicBi is configured.
		Belsaro.instance.publicBi?.let {
			BiTracker.track(
				"login - opened",
				linkItemId = dataPartner?.id,
				accountId = accountId,
				props = mapOf("errorCode" to errorCode, "errorMessage" to errorMessage)
			)
		}

		//shadow line behind toolbar, which will show up/hide on scroll
		scrollShadowHelper = ScrollShadowController(
			requireView().findViewById(R.id.scrollContainer),
			requireView().findViewById(R.id.shadowLine)
		)
	}

	override fun handleBackPress(): Boolean {
		// The same check that picks the toolbar button also picks the route: pop to the main root,
		// or finish the activity.
		if(AccountUtils.isSingleLinkItemHidden(accountModel)) {
			goToMainActivity()
		} else {
			finishActivity()
		}

		return true
	}

	private fun goToMainActivity(){
		// return to the main activity's root screen
		val mainActivity = requireActivity() as BelsaroMainActivity
		mainActivity.popToRoot()
	}

	/**
	 * After a "loginUpdate" error, back pushes the already-connected error screen instead of going
	 * to the root.
	 */
	private fun handleBackNavigation() {
		if(accountModel.validationErrorLiveData.value?.screen == "loginUpdate"){
			// push to dataPartnerAlreadyError screen
			NavigationHelper.navigateBackOptions(findNavController(), R.id.dataPartnerAlreadyErrorFragment)
		} else {
			goToMainActivity()
		}
	}

	private fun finishActivity(){
		activity?.finish()
	}

	companion object {
		/**
		 * Hides the soft keyboard for the window that holds the given view.
		 */
		private fun hideKeyboard(view: View) {
			val inputMethodManager =
				view.context!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
			inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
		}
	}

	private fun openCountryList() {
		NavigationHelper.navigatePush(
			findNavController(), R.id.countryListFragment, null
		)
	}

	private fun openImageList() {
		NavigationHelper.navigatePush(
			findNavController(), R.id.imageListFragment, null
		)
	}

	/**
	 * The index from the action sheet is ignored.
	 */
	private fun onContinueClick(index: Int) {
		goToMainActivity()
	}

	/**
	 * Only records the choice in analytics; it does not navigate.
	 */
	private fun onWorkAtClick(index: Int) {
		val accountId = accountModel.accountLiveData.value?.id
		val partnerId = dataPartner?.id

		Belsaro.instance.segment?.trackEvent(TrackEvents.MISINFORMED_CLICKED, properties = EventProperties(
			action = "works_here",
			accountId = accountId,
			linkItem = partnerId
		))
	}

	/**
	 * Records the choice, then opens a second sheet with a single continue action that returns to
	 * the main root. The sheet's onRefresh is set to onCancelClick.
	 */
	private fun onAccountClick(index: Int) {
		val accountId = accountModel.accountLiveData.value?.id
		val partnerId = dataPartner?.id

		Belsaro.instance.segment?.trackEvent(TrackEvents.MISINFORMED_CLICKED, properties = EventProperties(
			action = "has_account_here",
			accountId = accountId,
			linkItem = partnerId
		))

		val actions = mutableListOf<ActionSheetItem>()
		actions.add(
			0,
			ActionSheetItem(
				getString(R.string.arg_continue),
				::onContinueClick,
				0,
				false
			)
		)
		actionSheetModel.items = actions
		actionSheetModel.query = getString(R.string.arg_misinformed_linking)
		actionSheetModel.label = getString(
				R.string.arg_misinformed_linking_subtitle,
				Belsaro.instance.config.companyName
			)
		actionSheetModel.loading = true
		actionSheetModel.onRefresh = ::onCancelClick
		val bottomSheet = ModalBottomSheet()
		bottomSheet.show(parentFragmentManager, "MISINFORMED2")
	}

	private fun onBackClick() {
		handleBackNavigation()
	}

	private fun onCloseClick() {
		Belsaro.instance.segment?.let {
			// The tracker's environment is set to "x" before the activity finishes.
			it.environment = "x"
		}

		finishActivity()
	}


	private fun onCancelClick() {
		val accountId = accountModel.accountLiveData.value?.id
		val partnerId = dataPartner?.id

		Belsaro.instance.segment?.trackEvent(TrackEvents.MISINFORMED_CLICKED, properties = EventProperties(
			action = "cancel",
			accountId = accountId,
			linkItem = partnerId
		))
	}

	override fun onResume() {
		super.onResume()
		// close keyboard when user goes back to login screen
		if(view != null){
			hideKeyboard(requireView())
		}
	}

	/**
	 * Redraws every row, because any row may show the country or its dialing code.
	 */
	private fun setCountry(country: CountryAdapter.Country) {
		authFieldAdapter?.let {
			it.country = country
			it.notifyDataSetChanged()
		}
	}

	private fun setDataPartner(dataPartner: Item) {
		this.dataPartner = dataPartner
	}

	/**
	 * Loads the saved selections for the current partner from resultsByCategory, adds the item
	 * under the field key, and writes the map back under the partner id. For example, partner p1
	 * and key employer leave resultsByCategory[p1][employer] = item. If resultsByCategory is null,
	 * nothing is loaded or written back.
	 */
	private fun putAuthFieldValue(item: ImageListAdapter.AuthFieldOption, id: String) {
		authFieldAdapter?.let {
			it.searchModel.resultsByCategory?.forEach { (key, value) ->
				if(key == it.appModel.step.value?.dataPartner?.id) {
					it.selections = value
				}
			}

			it.selections[id] = item

			val query = it.searchModel
			val dataPartnerId = it.appModel.step.value?.dataPartner?.id
			val selections = it.selections

			// Throws if the step has no partner id.
			query.resultsByCategory?.set(dataPartnerId!!, selections)
		}
	}

	private fun updatePartnerHeader(w: LinkRequest) {
		requireView().findViewById<AppCompatTextView>(R.id.loginTitle).let { titleView ->
			val partnerHint = w.partnerHint
			if (partnerHint != null) {
				// With a partner hint, the title becomes three parts joined by spaces, for example
				// the login title, then the connector label, then the key label.
				val title = arrayOf(
					getString(
						R.string.arg_login_title,
						dataPartner?.name
					), partnerHint.connectorLabel, partnerHint.keyLabel
				).joinToString(" ")
				titleView.text = title
			} else {
				titleView.text = getString(
					R.string.arg_login_title,
					dataPartner?.name
				)
			}
		}

		// The progress bar is hidden on success and on failure alike. The callbacks use view?, so
		// one that arrives after the view is gone changes nothing.
		requireView().findViewById<AppCompatImageView>(R.id.partnerLogoImageView).let { imageView ->
			PartnerLogoHelper.setPartnerLogo(
				imageView, w.dataPartner,
				onFailure = {
					view?.findViewById<ProgressBar>(R.id.partnerLogoProgressBar)?.visibility = View.GONE
				},
				onSuccess =  {
					view?.findViewById<ProgressBar>(R.id.partnerLogoProgressBar)?.visibility = View.GONE
				}
			)
		}
	}

	private fun showLoginHelpLink(loginUrl: String?) {
		var url = loginUrl ?: return security(false)

		if (!url.startsWith("http")) {
			url = "https://$url"
		}

		if (!(url.startsWith("https"))) {
			return security(false)
		}

		requireView().findViewById<AppCompatTextView>(R.id.loginUrlText).text =
			getString(R.string.arg_login_help_button_text)

		// The help page opens in the external page screen with the URL, a "Help" title and
		// showLoginHelp set.
		requireView().findViewById<AppCompatTextView>(R.id.loginUrlText).setOnClickListener {
			val b = Bundle()
			b.putString("url", url)
			b.putString("title", "Help")
			b.putBoolean("showLoginHelp", true)

			val partnerId = dataPartner?.id
			val accountId = accountModel.accountLiveData.value?.id

			Belsaro.instance.segment?.trackEvent(TrackEvents.RESET_PASSWORD_CLICK, properties = EventProperties(
				accountId = accountId,
				linkItem = partnerId
			))

			Belsaro.instance.publicBi?.let {
				BiTracker.track("login - reset password clicked", linkItemId = partnerId, accountId = accountId)
			}

			NavigationHelper.navigatePush(findNavController(), R.id.externalPageFragment, b)
		}
	}

	/**
	 * Only hides the help link; passing true changes nothing.
	 */
	private fun security(show: Boolean) {
		if (!show) requireView().findViewById<AppCompatTextView>(R.id.loginUrlText).visibility =
			View.GONE
	}

	private fun showConsentText() {
		val permissions = appModel.categories.value
		// The consent wording adds "and modify" only when the categories contain
		// "update-pay-distribution". Null categories count as not containing it.
		val additionalText = if (permissions != null && permissions.contains("update-pay-distribution")
		) "and modify information" else "information"

		val texts: String = getString(
			R.string.arg_user_consent_option_text1,
			Belsaro.instance.config.companyName,
			additionalText,
			dataPartner?.name
		)

		val spannableString = SpannableString(texts)
		val linkText = getString(R.string.arg_user_consent_option_link_text)
		// The link covers the first occurrence of the link text. For example, a match at index 40
		// with a 5-character text spans 40 to 45. If there is no match, the text has no link.
		val startIndex = texts.indexOf(linkText)
		if (startIndex >= 0) {
			val url: String = "https://terms.example/legal/end-user-terms"

			spannableString.setSpan(
				URLSpan(url),
				startIndex,
				startIndex + linkText.length,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
			)

		}

		with(requireView().findViewById<AppCompatTextView>(R.id.consentText1)) {
			text = spannableString
			// LinkMovementMethod lets the URLSpan respond to taps. The click listener separately
			// records the terms click.
			movementMethod = LinkMovementMethod.getInstance()
			setOnClickListener {
				val partnerId = dataPartner?.id
				val accountId = accountModel.accountLiveData.value?.id

				Belsaro.instance.segment?.trackEvent(TrackEvents.LEGAL_TERMS_CLICK, properties = EventProperties(
					accountId = accountId,
					linkItem = partnerId
				))
			}
		}
	}

	/**
	 * Records that the sheet opened, then offers two choices at indexes 0 and 1: works there, or
	 * has an account there.
	 */
	private fun showMisinformedSheet() {
		val partnerId = dataPartner?.id
		val accountId = accountModel.accountLiveData.value?.id

		Belsaro.instance.segment?.trackEvent(TrackEvents.MISINFORMED_OPENED, properties = EventProperties(
			accountId = accountId,
			linkItem = partnerId
		))

		val actions = mutableListOf<ActionSheetItem>()
		actions.add(
			0,
			ActionSheetItem(getString(R.string.arg_misinformed_work_at), ::onWorkAtClick, 0, false)
		)
		actions.add(
			1,
			ActionSheetItem(
				getString(R.string.arg_misinformed_account_at),
				::onAccountClick,
				1,
				false
			)
		)

		actionSheetModel.items = actions
		actionSheetModel.query = getString(R.string.arg_misinformed_unsuccessful_login)
		actionSheetModel.label = getString(R.string.arg_misinformed_unsuccessful_login_subtitle,dataPartner?.name)
		actionSheetModel.loading = true
		actionSheetModel.onRefresh = ::onCancelClick
		val bottomSheet = ModalBottomSheet()
		bottomSheet.show(parentFragmentManager, "MISINFORMED")
	}

	private fun submitLogin() {
		// The adapter must exist here, and an invalid form does nothing.
		if (authFieldAdapter!!.isValid()) {
			isSubmitting = true
			val partnerId = dataPartner?.id
			val accountId = accountModel.accountLiveData.value?.id

			Belsaro.instance.segment?.trackEvent(TrackEvents.LOGIN_SUBMITTED, properties = EventProperties(
				accountId = accountId,
				linkItem = partnerId
			))

			Belsaro.instance.publicBi?.let {
				BiTracker.track("login - form submitted", linkItemId = partnerId, accountId = accountId)
			}

			// Every new slug requests a "register" token, unless the flow has already finished; the
			// same slug loaded again (the activity and the intro both load the plugin) asks for none.
			// The token callbacks are expected to drive the finished observer below.
			Transformations.distinctUntilChanged(appModel.institutionSlug).observe(viewLifecycleOwner, { clientId ->
				if (appModel.finished.value != true) {
					Api.instance.getToken(
						ActionRequest("register", ActionRequest.Payload(clientId)),
						OnTokenSuccess(appModel),
						AccountCreateErrorHandler(accountModel)
					)
				}
			})
			// Runs for each value finished holds, including one it already holds when registered,
			// and the code does not check whether that value is true.
			appModel.finished.observe(viewLifecycleOwner, {
				val userID = Api.instance.userId
				Belsaro.instance.segment?.identifyUser(userID)
				val accountID = appModel.accountId.value
				// Throws when no partner has been set.
				val dataPartnerId = dataPartner?.id ?: throw NullPointerException()
				val values = authFieldAdapter!!.values
				// A request is built only when a user id exists. Without one, no account call is
				// made but the connecting screen still opens. Categories must be set, because of
				// the !!.
				val request: UserRequest? = if (userID !== null) {
					UserRequest(
						userID,
						values,
						dataPartnerId,
						appModel.categories.value!!,
						if(isPayDistributionUpdate()) Belsaro.instance.config.payDistributionConfig else null
					)
				} else {
					null
				}

				appModel.labels.value = values

				// An existing account id updates that account with a put; without one, a new
				// account is posted. isBusy is set before either call.
				if (accountID != null){
					if (request != null) {
						accountModel.isBusy = true
						Api.instance.putAccount(
							accountID, request,
							AccountUpdatedHandler(accountModel),
							AccountUpdateErrorHandler(accountModel)
						)
					}
				} else {
					if (request != null) {
						accountModel.isBusy = true
						Api.instance.postAccount(
							request,
							AccountCreatedHandler(accountModel),
							AccountCreateErrorHandler(accountModel)
						)
					}
				}

				//When login is completed we should navigate to login account page
				navigateToConnecting()
			})
		}
	}

	private fun isPayDistributionUpdate(): Boolean {
		// All four conditions must hold. Categories with no value yet count as not in pay
		// distribution.
		if(Belsaro.instance.config.payDistributionConfig != null && appModel.categories.value?.contains(
				"update-pay-distribution"
			) == true && dataPartner?.features?.payDistributionWrite?.supported == true && Belsaro.instance.config.payDistributionUpdateFlow
		) {
			return true
		}
		return false
	}

	private fun navigateToConnecting() {
		// Slides to the connecting screen.
		NavigationHelper.navigateSlide(findNavController(), R.id.dataPartnerConnectingFragment, null)
	}

	/**
	 * Navigation is executed only while this Fragment is the current destination.
	 */
	private fun isOnLoginDestination(): Boolean {
		return findNavController().currentDestination?.id == R.id.dataPartnerLoginFragment
	}
}

/*
 * Robolectric tests that start the link SDK the way a host app does, with a fresh LinkApiServer
 * per test. They follow search, log in, connecting and MFA through navigation destinations, the
 * listener's callbacks and the requests the server received. Unlike LinkAccountJobsTest, waitFor
 * here advances the main looper's clock by 100 ms a round, so the screens' timed polling runs
 * while a test waits. The listener splits its reports: account and user callbacks go to told in
 * order, and onUIEvent names go to uiEvents. onAccountCreated also keeps the account id for
 * reading MFA codes from the server.
 */
package com.belsaro

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.TrackEvents
import com.belsaro.standin.LinkApiServer
import com.belsaro.viewmodel.LinkViewModel
import com.belsaro.viewmodel.SearchViewModel
import java.time.Duration
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The link SDK's jobs from the host's start against the stand-in link API: search, log in, connecting, MFA. */
@RunWith(RobolectricTestRunner::class)
class LinkJobsTest {
    private lateinit var server: LinkApiServer
    /** What the host's listener was told, in order (onUIEvent apart). */
    private val told: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * onUIEvent names are kept apart so that told holds only account and user callbacks.
     */
    private val uiEvents: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * The id from onAccountCreated; the MFA test uses it to read the code the server sent.
     */
    private var accountId: String? = null

    @Before
    fun startServer() {
        server = LinkApiServer().start()
    }

    @After
    fun stopServer() = server.close()

    private val listener = object : Belsaro.BelsaroResultListener {
        // Token expiry isn't exercised here, so the handler is never answered.
        override fun onTokenExpired(handler: (userToken: String) -> Unit) {}
        override fun onUserCreated(userToken: String, userId: String) { told += "user" }
        override fun onAccountCreated(accountId: String, userId: String, linkItemId: String) {
            this@LinkJobsTest.accountId = accountId
            told += "created $linkItemId"
        }
        override fun onAccountConnected(accountId: String, userId: String, linkItemId: String) { told += "connected" }
        override fun onAccountError(accountId: String, userId: String, linkItemId: String) { told += "error" }
        override fun onUIEvent(name: String, properties: Map<String, Any>) { uiEvents += name }
    }

    private fun startLink(configure: BelsaroConfig.Builder.() -> Unit = {}): BelsaroMainActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // No user token, so each start begins without a user; the SDK registers one on login,
        // which onUserCreated reports as "user".
        val config = BelsaroConfig.Builder().loginWith("pk_demo_lender", server.apiHost).apply(configure)
            .setCallbackListener(listener).build()
        config.serviceHost = server.url
        Belsaro.instance.init(config)
        Belsaro.instance.startSDK(host)
        return Robolectric.buildActivity(BelsaroMainActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun BelsaroMainActivity.destination() = findNavController(R.id.myNavHostFragment).currentDestination?.id

    /** Runs the main looper, its clock going 100 ms a round (the screens poll every 3 s), until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Advances the looper's clock 100 ms and runs whatever falls due, so a 3 s poll fires
            // after about 30 rounds; the 10 ms sleep lets the server's thread answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * Empty until the first results arrive.
     */
    private fun BelsaroMainActivity.searchResults() =
        ViewModelProvider(this).get(SearchViewModel::class.java).searchResults.value.orEmpty()

    /**
     * Leaves out the can't-find row: a term with no match, for example, gives an empty list,
     * though searchResults still holds that one row.
     */
    private fun BelsaroMainActivity.names() = searchResults().filter { !it.isCantFindLink }.map { it.dataPartner.name }

    /** Taps the list's row at the position, once it is laid out. */
    private fun BelsaroMainActivity.tapRow(list: Int, position: Int) {
        // Waits for the row's view holder, which only exists once the row is laid out.
        waitFor { findViewById<RecyclerView>(list)?.findViewHolderForAdapterPosition(position) != null }
        findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Types as a user does, a key at a time, each key given time to reach the screen. */
    private fun EditText.type(text: String) = text.forEach {
        // One character at a time with 50 ms of looper time after each, so "pay" takes three
        // appends and 150 ms.
        append(it.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** The login form's row that shows the label (a text field's hint or a select button's text), if shown. */
    private fun BelsaroMainActivity.field(label: String): TextView? =
        findViewById<RecyclerView>(R.id.authFieldList)?.children?.filterIsInstance<TextView>()
            ?.firstOrNull { it.isShown && (it.hint?.toString() == label || (it !is EditText && it.text.toString() == label)) }

    private fun BelsaroMainActivity.logIn(credentials: Map<String, String>) {
        // Waits for the login screen and for the field of the first label; mapOf keeps insertion
        // order, so that is the first entry given. Values are set directly, not typed.
        waitFor { destination() == R.id.dataPartnerLoginFragment && field(credentials.keys.first()) != null }
        credentials.forEach { (label, value) -> field(label)!!.text = value }
        findViewById<View>(R.id.btnConnect).performClick()
        // as on a fast network: the account reply is in before the connecting screen has started
        Thread.sleep(500)
    }

    private fun BelsaroMainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun searchFiltersByTermAndTabOpensAGroupingsListAndHandsOnATermItCannotFind() {
        // Set by the can't-find callback to the term the user typed.
        var cantFind: String? = null
        val activity = startLink { onCantFindLinkItemClicked { cantFind = it } }
        waitFor { activity.findViewById<View>(R.id.searchEditTextIntro)?.isShown == true }
        // Tapping the intro's search field opens the list screen with its own search field.
        activity.findViewById<View>(R.id.searchEditTextIntro).performClick()
        waitFor { activity.destination() == R.id.listFragment && activity.findViewById<View>(R.id.searchEditText) != null }

        activity.findViewById<EditText>(R.id.searchEditText).type("pay")
        waitFor { activity.names() == listOf("PayCircle") }
        // The tabs filter the same term: the gig tab has no match, and the payroll tab brings it
        // back.
        activity.findViewById<View>(R.id.gigTabButton).performClick()
        waitFor { activity.names().isEmpty() }
        activity.findViewById<View>(R.id.payrollTabButton).performClick()
        waitFor { activity.names() == listOf("PayCircle") }

        // Tapping a grouping lists its platforms, titled with the grouping's name.
        activity.tapRow(R.id.listDataPartnersRecyclerView, 0)
        waitFor { activity.names() == listOf("PayCircle Workforce", "PayCircle Run") }
        assertEquals("PayCircle", activity.text(R.id.singlePlatformTitle))

        activity.findViewById<EditText>(R.id.searchEditText).type("zzz")
        waitFor { activity.searchResults().singleOrNull()?.isCantFindLink == true }
        // With only the can't-find row left, tapping it hands the term to the host and finishes
        // the SDK's activity.
        activity.tapRow(R.id.listDataPartnersRecyclerView, 0)
        assertEquals("zzz", cantFind)
        assertTrue(activity.isFinishing)

        for (event in listOf("intro - opened", "search - opened", "search - term updated", "search - link item selected")) {
            assertTrue(event, event in uiEvents)
        }
        // Screen and track events reach the server asynchronously, so the screen event is waited
        // for before the test reads what the server received.
        waitFor { server.received.any { it["path"].asString == "/screen" && it["body"].asJsonObject["name"].asString == ScreenEvents.ITEM_LIST.string } }
        val clicked = server.received.map { it["body"].asJsonObject }.first { it["event"]?.asString == TrackEvents.LINK_ITEM_CLICKED.string }
        assertEquals("paycircle", clicked["properties"].asJsonObject["linkItem"].asString)
        assertEquals("pay", clicked["properties"].asJsonObject["term"].asString)
        // Rank is 1 for the row at position 0, so ranks count from 1 while adapter positions count
        // from 0.
        assertEquals(1, clicked["properties"].asJsonObject["rank"].asInt)
    }

    @Test
    fun logInWithAPickedOptionAndTheFieldItShowsCreatesTheAccountAndConnectingEndsInSuccess() {
        val activity = startLink { linkItems(arrayOf("paycircle-workforce")) }
        waitFor { activity.destination() == R.id.dataPartnerLoginFragment && activity.field("Region") != null }
        // The company code field isn't shown until a region is picked.
        assertEquals(null, activity.field("Company code"))

        activity.field("Region")!!.performClick()
        waitFor { activity.destination() == R.id.imageListFragment }
        // Row 1 is the second option; picking it returns to the login, with the option as the
        // select's text and the company code field shown.
        activity.tapRow(R.id.list, 1)
        waitFor { activity.destination() == R.id.dataPartnerLoginFragment && activity.field("Canada") != null }
        activity.logIn(mapOf("Company code" to "MAPLE", "Username" to "lee", "Password" to "maple-3"))

        waitFor { activity.destination() == R.id.dataPartnerConnectingFragment }
        waitFor { activity.destination() == R.id.dataPartnerSuccessFragment }
        // Registration, then account creation, then connection once polling sees it.
        assertEquals(listOf("user", "created paycircle-workforce", "connected"), told)
        assertTrue("login - form submitted" in uiEvents)
    }

    @Test
    fun aPhoneLoginTakesTheCountryPickedFromTheList() {
        val activity = startLink { linkItems(arrayOf("quickride")) }
        waitFor { activity.destination() == R.id.dataPartnerLoginFragment && activity.findViewById<View>(R.id.countryFlagImageView) != null }
        activity.findViewById<View>(R.id.countryFlagImageView).performClick()
        // The country list opens from the flag, with its own search field.
        waitFor { activity.destination() == R.id.countryListFragment && activity.findViewById<View>(R.id.searchEditText) != null }
        activity.findViewById<EditText>(R.id.searchEditText).type("xunited kingdom")
        // Rows are view groups, so texts() collects every text inside them to find the one showing
        // the country.
        val row = { activity.findViewById<RecyclerView>(R.id.list).children.firstOrNull { it.texts().contains("United Kingdom") } }
        waitFor { row() != null }
        row()!!.performClick()

        // Back on the login, the picked country's calling code shows beside the phone field.
        waitFor { activity.destination() == R.id.dataPartnerLoginFragment && activity.findViewById<TextView>(R.id.callingCodeText)?.text.toString() == "+44" }
        activity.findViewById<EditText>(R.id.phoneTextInput).setText("07700 900123")
        activity.findViewById<View>(R.id.btnConnect).performClick()
        // Submitting a phone login leads to the two-factor screen.
        waitFor { activity.destination() == R.id.dataPartnerTwoFactorAuthFragment }
    }

    /**
     * Collects texts depth first: a TextView (an EditText included) gives its own text, a group
     * gives the texts of all its children, and any other view gives none.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> children.flatMap { it.texts() }.toList()
        else -> emptyList()
    }

    @Test
    fun aRequiredFieldLeftEmptySendsNothing() {
        val activity = startLink { linkItems(arrayOf("hollow-pine-foods")) }
        // Only one of the form's fields is given, so a required one stays empty.
        activity.logIn(mapOf("Employee ID" to "E1001"))

        // Twenty rounds of 100 ms give two seconds of looper time for anything to happen.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10) }
        assertEquals(R.id.dataPartnerLoginFragment, activity.destination())
        // No callback at all, not even user registration, so the empty field stopped the request.
        assertEquals(emptyList<String>(), told)
    }

    @Test
    fun aRegisterThatFailsOpensTheErrorScreen() {
        val activity = startLink { linkItems(arrayOf("hollow-pine-foods")) }
        waitFor { activity.destination() == R.id.dataPartnerLoginFragment && activity.field("Password") != null }
        // Closed once the login form is ready, so the registration on submit is the first call to
        // fail.
        server.close()
        activity.logIn(mapOf("Employee ID" to "E1001", "Password" to "pine-cone-7"))

        waitFor { activity.destination() == R.id.errorFragment }
        // Nothing is told, since no user was ever created.
        assertEquals(emptyList<String>(), told)
    }

    @Test
    fun anAccountErrorCodeOpensTheScreenTheAppConfigMapsItToWithItsMessage() {
        val activity = startLink { linkItems(arrayOf("brightline-logistics")) }
        activity.logIn(mapOf("Email" to "dana@brightline.example", "Password" to "south-dock"))
        // the intro's plugin reply, with the slug the activity's one gave, comes in while the token is asked for
        ViewModelProvider(activity)[LinkViewModel::class.java].institutionSlug.apply { value = value }

        waitFor { "error" in told }
        waitFor { activity.destination() == R.id.dataPartnerLoginFragment && activity.findViewById<View>(R.id.loginErrorText)?.isShown == true }
        // The message comes from the app config's mapping for this error code and shows on the
        // login screen.
        assertEquals("The username or password for Brightline Logistics is not right.", activity.text(R.id.loginErrorText))
        assertEquals(listOf("user", "created brightline-logistics", "error"), told)
    }

    @Test
    fun mfaAsksForTheSmsCodeRejectsAWrongOneAndConnectsWithTheCodeSent() {
        val activity = startLink { linkItems(arrayOf("hollow-pine-foods")) }
        // The first password is refused and the login error shows; the second password reaches
        // MFA.
        activity.logIn(mapOf("Employee ID" to "E1001", "Password" to "pine-cone-6"))
        waitFor { activity.destination() == R.id.dataPartnerLoginFragment && activity.findViewById<View>(R.id.loginErrorText)?.isShown == true }
        activity.logIn(mapOf("Employee ID" to "E1001", "Password" to "pine-cone-7"))

        waitFor { activity.destination() == R.id.dataPartnerTwoFactorAuthFragment }
        // No error is shown on first arrival.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.errorText).visibility)
        assertEquals(activity.getString(R.string.arg_mfa_text_sms), activity.text(R.id.mfaTextView))
        assertEquals(activity.getString(R.string.arg_mfa_code), activity.findViewById<EditText>(R.id.codeEditText).hint.toString())
        // The code the server recorded for this account; the wrong code typed is whichever of two
        // fixed codes differs from it, so it never matches.
        val code = server.codeSent(accountId!!)!!
        activity.findViewById<EditText>(R.id.codeEditText).setText(if (code == "123456") "654321" else "123456")
        activity.findViewById<View>(R.id.btnConnect).performClick()

        // Already true from the refused password, so the wait on the next line is the one that
        // holds for the rejected code.
        waitFor { "error" in told }
        waitFor { activity.destination() == R.id.dataPartnerTwoFactorAuthFragment && activity.findViewById<View>(R.id.errorText)?.isShown == true }
        assertEquals(activity.getString(R.string.arg_mfa_error_sms), activity.text(R.id.errorText))
        assertEquals("Send a new code", activity.text(R.id.MfaResendButton))
        assertTrue("mfa - opened" in uiEvents)

        // Resend hides its button while the new code is sent, and the code read after that is the
        // new one.
        activity.findViewById<View>(R.id.MfaResendButton).performClick()
        waitFor { !activity.findViewById<View>(R.id.MfaResendButton).isShown }
        val newCode = server.codeSent(accountId!!)!!
        activity.findViewById<EditText>(R.id.codeEditText).setText(if (newCode == "123456") "654321" else "123456")
        activity.findViewById<View>(R.id.btnConnect).performClick()
        // The connecting screen is entered at once on tap; a wrong code then brings the MFA error
        // back.
        assertEquals(R.id.dataPartnerConnectingFragment, activity.destination())
        waitFor { activity.destination() == R.id.dataPartnerTwoFactorAuthFragment && activity.findViewById<View>(R.id.errorText)?.isShown == true }
        activity.findViewById<EditText>(R.id.codeEditText).setText(newCode)
        activity.findViewById<View>(R.id.btnConnect).performClick()
        waitFor { activity.destination() == R.id.dataPartnerSuccessFragment }
        // The whole sequence across the refused password and the wrong codes: two errors, then one
        // connected.
        assertEquals(listOf("user", "created hollow-pine-foods", "error", "error", "connected"), told)
    }
}

/*
 * Robolectric tests that drive the link SDK as a host app would. Each test gets a fresh
 * LinkApiServer, builds a BelsaroConfig aimed at it, and starts the SDK from a plain host
 * Activity. It then builds the BelsaroMainActivity the host was asked to start. Setup calls such
 * as registerUser and userWithAccount go to the server over real HTTP, and SDK replies arrive off
 * the main thread, so every check goes through waitFor, which idles the main looper until a
 * condition holds. The shared listener records each callback in told and keeps the token handler,
 * so a test can answer a token expiry. Each startLink calls init again on the same
 * Belsaro.instance.
 */
package com.belsaro

import android.app.Activity
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.core.view.children
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.standin.LinkApiServer
import com.belsaro.viewmodel.SearchViewModel
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.shadows.ShadowAlertDialog
import android.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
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

/** The link SDK's account and flow-control jobs from the start against the stand-in link API: token expiry, close, customization, errors, account status. */
@RunWith(RobolectricTestRunner::class)
class LinkAccountJobsTest {
    /**
     * Replaced before each test, so no server state carries over between tests; some tests close
     * it mid-test to cut the SDK off.
     */
    private lateinit var server: LinkApiServer
    /** What the host's listener was told, in order. */
    private val told: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Set by onTokenExpired to the SDK's callback; a test clears it before answering, so the next
     * wait only ends on a fresh expiry.
     */
    private var tokenHandler: ((String) -> Unit)? = null

    @Before
    fun startServer() {
        server = LinkApiServer().start()
    }

    @After
    fun stopServer() {
        // runCatching drops an exception from closing a server that a test already closed, so
        // teardown doesn't fail on it.
        runCatching { server.close() }
    }

    /**
     * Each callback adds one short tag, so a test can compare the full sequence; an expired token,
     * for example, gives "error EXPIRED_TOKEN" then "tokenExpired".
     */
    private val listener = object : Belsaro.BelsaroResultListener {
        override fun onTokenExpired(handler: (userToken: String) -> Unit) {
            told += "tokenExpired"
            tokenHandler = handler
        }

        override fun onAccountRemoved(accountId: String, userId: String, linkItemId: String) {
            told += "removed"
        }

        override fun onClose() {
            told += "close"
        }

        override fun onError(error: BelsaroErrorType) {
            told += "error $error"
        }
    }

    /** What a host app does: build the config, init, start from its own activity; returns the SDK's activity. */
    private fun startLink(userToken: String? = null, configure: BelsaroConfig.Builder.() -> Unit = {}): BelsaroMainActivity {
        // A plain host activity, set up so that startSDK has a running activity to start from;
        // Robolectric records the started intent instead of launching it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The test's configure block runs on the builder after loginWith and before the listener
        // is set and the config is built.
        val config = BelsaroConfig.Builder().loginWith("pk_demo_lender", server.apiHost, userToken).apply(configure)
            .setCallbackListener(listener).build()
        // Set on the built config, so the SDK's calls go to the local server's URL.
        config.serviceHost = server.url
        Belsaro.instance.init(config)
        Belsaro.instance.startSDK(host)
        // nextStartedActivity takes the intent startSDK issued from the host; building
        // BelsaroMainActivity with it gives the SDK's screen with that intent's extras.
        return Robolectric.buildActivity(BelsaroMainActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /** A call to the link API as the host's backend makes it; returns the JSON answer. */
    private fun call(method: String, path: String, body: String? = null, token: String? = null): JsonObject {
        // The URL is server.url followed directly by link/v1/ and the path; path "users/actions",
        // for example, ends in link/v1/users/actions.
        val connection = URL("${server.url}link/v1/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // The Bearer header is sent only when a token is given; registration runs without one.
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            // doOutput must be set before the output stream is opened; toByteArray encodes the
            // body as UTF-8, Kotlin's default.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading inputStream throws IOException for an error status, so a failed setup call fails
        // the test right here; a successful body must parse as a JSON object.
        return JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject
    }

    /** What the host's backend does: registers a user with the link API; returns its token and user id. */
    private fun registerUser(): Pair<String, String> {
        // The register action's result carries both the user token and the user id.
        val result = call("POST", "users/actions", """{"action":"register","payload":{"client":"demo-lender"}}""")["result"].asJsonObject
        return result["token"].asString to result["user"].asString
    }

    /** A user with an account at Brightline Logistics logged in with each "username/password" in turn, read until the server settles it. */
    private fun userWithAccount(vararg logins: String): String {
        val (token, userId) = registerUser()
        var account: String? = null
        for (login in logins) {
            // Splits each login at its first slash: "a/b" gives username "a" and password "b", and
            // anything after a later slash stays in the password.
            val body = """{"user":"$userId","data_partner":"brightline-logistics","credentials":
                {"username":"${login.substringBefore("/")}","password":"${login.substringAfter("/")}"}}"""
            // The first login POSTs to accounts and keeps the returned id; each later login PUTs
            // to accounts/<id>, changing that same account's credentials. Two logins give POST
            // accounts, then PUT accounts/<id>.
            account = call(if (account == null) "POST" else "PUT", "accounts" + (account?.let { "/$it" } ?: ""), body, token)["id"].asString
            // Two reads after every write; their replies aren't checked, and the tests rely on the
            // account having settled by then.
            repeat(2) { call("GET", "accounts/$account", token = token) }
        }
        // Only the token goes back; startLink passes it as the user token, so the SDK opens as
        // that user.
        return token
    }

    /**
     * Null while the nav graph has no current destination.
     */
    private fun BelsaroMainActivity.destination() = findNavController(R.id.myNavHostFragment).currentDestination?.id

    private fun BelsaroMainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Runs the main looper until the condition holds (replies arrive from the server's thread). */
    private fun waitFor(condition: () -> Boolean) {
        // Wall-clock deadline of 10 s; once it passes, the assertion fails with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // idle runs everything now queued on the main looper; the 10 ms sleep then lets the
            // server's thread answer before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Taps the first of the intro's "my connections". */
    private fun openFirstConnection(activity: BelsaroMainActivity) {
        // A lambda, queried again on every check, because the row's view holder only exists once
        // the list is filled and laid out.
        val connection = { activity.findViewById<RecyclerView>(R.id.connectionsList)?.findViewHolderForAdapterPosition(0) }
        waitFor { connection() != null }
        connection()!!.itemView.performClick()
    }

    @Test
    fun anExpiredTokenAsksTheHostForANewOneAndTheFlowCarriesOnWithIt() {
        val (token, userId) = registerUser()
        // Claims with exp 60 s in the past: if the clock reads T seconds, exp is T - 60, so the
        // token has already expired when the SDK reads it.
        val claims = """{"user_id":"$userId","exp":${System.currentTimeMillis() / 1000 - 60}}"""
        // Three dot-separated parts as in a JWT: a fixed header, the claims as URL-safe Base64
        // without padding, and a literal last part.
        val expired = "e30.${Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray())}.expired"
        val activity = startLink(expired)
        // Taken before the token is resolved, so the test can later wait for accountsResponse to
        // fill.
        val listModel = ViewModelProvider(activity).get(SearchViewModel::class.java)

        waitFor { tokenHandler != null }
        assertEquals(R.id.tokenExpireFragment, activity.destination())
        // The error is reported before onTokenExpired, and nothing else is told.
        assertEquals(listOf("error EXPIRED_TOKEN", "tokenExpired"), told.toList())

        val handler = tokenHandler!!
        // Cleared before answering, so the next waitFor ends only when the SDK asks again.
        tokenHandler = null
        // A string that isn't a token is refused: the SDK reports the same error and asks again,
        // so the sequence doubles.
        handler("not a token")
        waitFor { tokenHandler != null }
        assertEquals(listOf("error EXPIRED_TOKEN", "tokenExpired", "error EXPIRED_TOKEN", "tokenExpired"), told.toList())

        // The registered user's valid token; after it, the accounts load and the intro shows.
        tokenHandler!!(token)
        waitFor { listModel.accountsResponse != null }
        waitFor { activity.destination() == R.id.introFragment }
        assertTrue(!activity.isFinishing)
        // Still four entries, so accepting the valid token adds no callback.
        assertEquals(4, told.size)
    }

    @Test
    fun closeAndTheIntrosCloseButtonFinishTheFlowAndTellTheHost() {
        val activity = startLink()
        waitFor { activity.findViewById<View>(R.id.searchEditTextIntro)?.isShown == true }
        // close on the singleton finishes the activity at once and tells the host onClose exactly
        // once.
        Belsaro.instance.close()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("close"), told.toList())

        // A second start on the same singleton; told keeps the first "close", so the list grows to
        // two.
        val again = startLink()
        waitFor { again.findViewById<View>(R.id.searchEditTextIntro)?.isShown == true }
        again.findViewById<View>(R.id.introCloseButton).performClick()
        assertTrue(again.isFinishing)
        assertEquals(listOf("close", "close"), told.toList())
    }

    @Test
    fun linkItemsAndPayDistributionItemsOnlyShapeTheIntro() {
        // Two configured link items open the list of them.
        val several = startLink { linkItems(arrayOf("hollow-pine-foods", "taskhop")) }
        waitFor { several.destination() == R.id.listFragment }

        // A single configured item skips the list and opens its login.
        val single = startLink { linkItems(arrayOf("hollow-pine-foods")) }
        waitFor { single.destination() == R.id.dataPartnerLoginFragment }

        // pay distribution items only: a configured item that has no pay distribution is no valid link item
        val pdOnly = startLink {
            linkItems(arrayOf("hollow-pine-foods"))
            payDistributionItemsOnly(true)
            payDistributionConfig("""{"amount":"200"}""")
        }
        waitFor { pdOnly.destination() == R.id.errorFragment }
        // Try again on this error finishes the SDK's activity rather than returning to a screen.
        pdOnly.findViewById<View>(R.id.btnTryAgain).performClick()
        assertTrue(pdOnly.isFinishing)
    }

    @Test
    fun aCustomizationIdLoadsTheServersCustomizationAndItsValuesShow() {
        // The customization is fetched from the server by this id; its texts and tab settings
        // reach both the intro's views and Belsaro.instance.config.
        val activity = startLink { customizationId("cus_demo_payroll") }
        waitFor { activity.findViewById<View>(R.id.searchEditTextIntro)?.isShown == true }

        assertEquals("Find your payroll", activity.text(R.id.hintTextView))
        assertEquals("Demo Lender Payroll", Belsaro.instance.config.companyName)
        // This customization hides the gig tab and keeps the employers tab shown.
        assertTrue(!activity.findViewById<View>(R.id.gigTabButton).isShown)
        assertTrue(activity.findViewById<View>(R.id.employersTabButton).isShown)
    }

    @Test
    fun aServerErrorOpensTheErrorScreenWhoseDetailsCopyToTheClipboard() {
        // An id the server doesn't know makes it answer 404, which the SDK turns into its error
        // screen.
        val activity = startLink { customizationId("cus_unknown") }
        waitFor { activity.destination() == R.id.errorFragment }
        activity.findViewById<View>(R.id.btn_error_details).performClick()
        // The details container only shows after the details button is tapped.
        waitFor { activity.findViewById<View>(R.id.error_details_container)?.isShown == true }
        val details = activity.text(R.id.error_details_container)
        // The details must hold both the HTTP status in parentheses and the server's message; the
        // details text is the failure message if they don't.
        assertTrue(details, details.contains("(404)") && details.contains("No customization with this id."))

        activity.findViewById<View>(R.id.btn_copy_to_clipboard).performClick()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // Copying puts exactly the shown details text on the clipboard as its first item.
        assertEquals(details, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aDisabledLinkItemShowsItsScreenWithTheServersTexts() {
        val activity = startLink { linkItems(arrayOf("oldmill-textiles")) }
        waitFor { activity.destination() == R.id.disabledFragment }
        // The title arrives after the screen opens, so it is waited for rather than read at once.
        waitFor { activity.text(R.id.disabledPartnerTitleText) == "Oldmill Textiles is unavailable" }
        assertEquals("Connections to Oldmill Textiles are paused.", activity.text(R.id.disabledPartnerText))
        activity.findViewById<View>(R.id.disabledDoneButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aConnectedAccountShowsItsStatusAndRemovingItReportsTheRemovalAndOpensTheRemovedScreen() {
        // One login leaves the user with one connected account, and startLink opens as that user.
        val activity = startLink(userWithAccount("dana@brightline.example/north-dock-4"))
        openFirstConnection(activity)
        waitFor { activity.findViewById<View>(R.id.lowerButton)?.isShown == true }
        // An already connected account opens its success screen, titled with the data partner's
        // name.
        assertEquals(R.id.dataPartnerAlreadySuccessFragment, activity.destination())
        assertEquals("Brightline Logistics", activity.text(R.id.successTitle))

        // lowerButton asks for confirmation in an AlertDialog, and its positive button confirms
        // the removal.
        activity.findViewById<View>(R.id.lowerButton).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.destination() == R.id.successfullyRemovedFragment }
        // Removal tells the host onAccountRemoved and nothing else.
        assertEquals(listOf("removed"), told.toList())
        assertEquals("Brightline Logistics", activity.text(R.id.disconnectedTitle))
        activity.findViewById<View>(R.id.returnToSearchButton).performClick()
        waitFor { activity.destination() == R.id.introFragment }
    }

    @Test
    fun updatingThePayDistributionOfAConnectedAccountLeadsThroughConnectingToItsReview() {
        // The pay distribution config plus payDistributionUpdateFlow(true) make the connected
        // account offer an update as its first button.
        val activity = startLink(userWithAccount("dana@brightline.example/north-dock-4")) {
            payDistributionConfig("""{"bank_account":{"bank_name":"Demo Lender","routing_number":"011000015","account_number":"12345678",
                "account_type":"Checking"},"amount":"200"}""")
            payDistributionUpdateFlow(true)
        }
        openFirstConnection(activity)
        // The first button, but only once it is shown; null before then.
        val update = { activity.findViewById<View>(R.id.firstButton)?.takeIf { it.isShown } }
        waitFor { update() != null }
        assertEquals("Update pay distribution", update()!!.findViewById<TextView>(R.id.label).text.toString())
        update()!!.performClick()
        // The tap moves to the connecting screen at once, before any server reply; the review
        // screen follows once the server answers.
        assertEquals(R.id.dataPartnerConnectingFragment, activity.destination())
        waitFor { activity.destination() == R.id.dataPartnerPDSFragment }
    }

    @Test
    fun anAccountInErrorShowsTheAppConfigsMessageAndTryAgainOpensTheLogIn() {
        // The second login changes the credentials to ones that leave the account in error; with
        // that item configured, the SDK opens the account's error screen directly, with no tap on
        // a connection.
        val activity = startLink(userWithAccount("dana@brightline.example/north-dock-4", "lou@brightline.example/forklift-9")) {
            linkItems(arrayOf("brightline-logistics"))
        }
        waitFor { activity.findViewById<View>(R.id.tryAgainButton)?.isShown == true }
        assertEquals(R.id.dataPartnerAlreadyErrorFragment, activity.destination())
        // The text comes from the app config's message for this account error.
        assertEquals("Your Brightline Logistics account is locked. Unlock it with Brightline Logistics, then connect again.",
            activity.text(R.id.errorViewErrorText))
        activity.findViewById<View>(R.id.tryAgainButton).performClick()
        // Try again leads to the login for the same data partner.
        waitFor { activity.destination() == R.id.dataPartnerLoginFragment }
    }

    @Test
    fun aConnectionWhoseLoginChangedOffersToLogInAgainOrToRemoveIt() {
        // The same username with a second password, so the account's login has changed.
        val activity = startLink(userWithAccount("dana@brightline.example/north-dock-4", "dana@brightline.example/old-password"))
        openFirstConnection(activity)
        // Tapping the connection goes straight to the login form, which counts as shown once its
        // connect button appears.
        waitFor { activity.findViewById<View>(R.id.btnConnect)?.isShown == true }
        assertEquals(R.id.dataPartnerLoginFragment, activity.destination())

        // Back from that login lands on the account's error screen, whose retry button reads "Log
        // in again".
        activity.findViewById<View>(R.id.toolbarBackHolder).performClick()
        waitFor { activity.findViewById<View>(R.id.tryAgainButton)?.isShown == true }
        assertEquals(R.id.dataPartnerAlreadyErrorFragment, activity.destination())
        assertEquals("Log in again", activity.findViewById<View>(R.id.tryAgainButton).findViewById<TextView>(R.id.label).text.toString())
        // Cancel offers removal through a dialog; confirming it removes the account, and the flow
        // returns to the intro.
        activity.findViewById<View>(R.id.cancelButton).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { told.contains("removed") }
        waitFor { activity.destination() == R.id.introFragment }
    }

    @Test
    fun aLostConnectionWhenRegisteringTheUserTellsTheHostOfAServerErrorOnce() {
        val activity = startLink { linkItems(arrayOf("hollow-pine-foods")) }
        // The login form's two text fields, read again on each check because the list fills after
        // layout.
        val fields = { activity.findViewById<RecyclerView>(R.id.authFieldList)?.children?.filterIsInstance<EditText>()?.toList() }
        waitFor { fields()?.size == 2 }
        // Both fields get the same value; only their being filled matters here.
        fields()!!.forEach { it.setText("E1001") }
        // Closed after the form is filled, so the call made by the connect tap is the first to
        // fail.
        server.close()
        activity.findViewById<View>(R.id.btnConnect).performClick()
        // After the first report, 200 ms more and a final idle give any second report time to
        // arrive; the list must still hold exactly one server error.
        waitFor { told.isNotEmpty() }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("error SERVER_ERROR"), told.toList())
    }
}

/*
 * Robolectric end-to-end tests of the pay-distribution flow against a local LinkApiServer, on a
 * configuration 1200dp high. connectToReview starts the SDK on one link item with the host's
 * pay-distribution JSON, waits for the two login fields, fills them, connects and waits for the
 * review screen. The helpers find views by walking the view tree depth-first, searching a showing
 * dialog before the activity. tap climbs from a matching text to the view that takes the click,
 * and type finds a split row by its title. The listener records every success or error call in
 * events, and deposits reads back what the server stored for the account, so each test checks both
 * the screens and the outcome on the server.
 */
package com.belsaro

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.belsaro.standin.LinkApiServer
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.ErrorMessageViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Pay-distribution review, split banks and add bank: a host starts the SDK on a link item with pay distribution and the user logs in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class PayDistributionTest {
    private lateinit var server: LinkApiServer
    private lateinit var activity: BelsaroMainActivity
    /**
     * Appended to by the listener as "success <linkItemId>" or "error <linkItemId>"; tests compare
     * the whole list, so they expect exactly one call.
     */
    private val events = mutableListOf<String>()

    @Before
    fun startServer() {
        server = LinkApiServer().start()
    }

    @After
    fun stopServer() = server.close()

    /** Starts the SDK on Brightline Logistics with the host's pay distribution config and logs in; returns on the PD review. */
    private fun connectToReview(routingNumber: String) {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sdkConfig = BelsaroConfig.Builder()
            .loginWith("pk_demo_lender", server.apiHost)
            .linkItems(arrayOf("brightline-logistics"))
            .payDistributionConfig("""{"bank_account":{"bank_name":"Demo Lender Bank","routing_number":"$routingNumber",
                "account_number":"44001234","account_type":"Checking"},"amount":"250.00","percent":"20"}""")
            .setCallbackListener(object : Belsaro.BelsaroResultListener {
                override fun onTokenExpired(handler: (userToken: String) -> Unit) {}
                override fun onPayDistributionSuccess(accountId: String, userId: String, linkItemId: String) { events += "success $linkItemId" }
                override fun onPayDistributionError(accountId: String, userId: String, linkItemId: String) { events += "error $linkItemId" }
            })
            .build()
        sdkConfig.serviceHost = server.url
        Belsaro.instance.init(sdkConfig)
        Belsaro.instance.startSDK(host)
        // The SDK's activity is built from the intent that startSDK recorded on the host.
        activity = Robolectric.buildActivity(BelsaroMainActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The let yields null while the list is absent, which never equals 2, so the wait only
        // ends once both login fields exist.
        waitFor { activity.findViewById<View?>(R.id.authFieldList)?.let { list -> views(list).count { it is EditText } } == 2 }
        // Relies on tree order: the first EditText is the username and the second is the password;
        // the wait above guarantees there are exactly two.
        val (username, password) = views(activity.findViewById(R.id.authFieldList)).filterIsInstance<EditText>().toList()
        username.setText("dana@brightline.example")
        password.setText("north-dock-4")
        activity.findViewById<View>(R.id.btnConnect).performClick()
        // Login counts as done only once navigation reaches the pay-distribution review.
        waitFor { destination() == R.id.dataPartnerPDSFragment }
    }

    private fun destination() = activity.findNavController(R.id.myNavHostFragment).currentDestination?.id

    /** What the payroll pays into now: bank name to amount. */
    private fun deposits() = server.deposits(ViewModelProvider(activity)[AccountViewModel::class.java].accountLiveData.value!!.id!!)!!
        .map { it["bank_account"].asJsonObject["bank_name"].asString to it["amount"].asString }

    /**
     * Lazy pre-order walk: the root first, then each child's subtree in index order. A first match
     * is therefore the earliest one in layout order.
     */
    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /**
     * The latest dialog counts only while it is showing, and it comes first, so its text wins over
     * the same text on the activity behind it; listOfNotNull drops it when there is none.
     */
    private fun roots() = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, activity.window.decorView)

    /** The texts shown under a view, in order. */
    private fun texts(id: Int) = views(activity.findViewById(id)).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }.toList()

    /**
     * Only shown bankTitle views count, so hidden rows do not appear in the list of titles.
     */
    private fun titles() = views(activity.findViewById(R.id.bankInputList)).filter { it.id == R.id.bankTitle && it.isShown }.map { (it as TextView).text.toString() }.toList()

    /** Taps what shows the text (a dialog first), or the options button of the row that shows it. */
    private fun tap(text: String, options: Boolean = false) {
        // Waits until the text is shown, since the previous step may still be opening a dialog or
        // navigating.
        waitFor { roots().flatMap { views(it) }.any { it is TextView && it.text.toString() == text && it.isShown } }
        var view = roots().flatMap { views(it) }.first { it is TextView && it.text.toString() == text && it.isShown }
        // Without options, the walk rises to the nearest ancestor with a click listener. With
        // options, each ViewGroup on the way is searched for an optionsButton and the walk only
        // stops on one. Example: from a row's title it rises to the row, whose subtree holds the
        // options button, and taps that.
        while (!view.hasOnClickListeners() || (options && view.id != R.id.optionsButton)) {
            view = if (options && view is ViewGroup) views(view).firstOrNull { it.id == R.id.optionsButton } ?: view.parent as View else view.parent as View
        }
        view.performClick()
        // A condition that is already true still makes waitFor run one 50 ms slice of the looper,
        // so the click's effects settle before the next step.
        waitFor { true }
    }

    private fun type(row: String, value: String) {
        // Only direct children of bankInputList count as rows, and the row must be shown with the
        // given title somewhere inside it; the first EditText in that row gets the value.
        val rowView = views(activity.findViewById(R.id.bankInputList)).first { (it.parent as View).id == R.id.bankInputList && it.isShown &&
            views(it).any { title -> title is TextView && title.text.toString() == row } }
        views(rowView).filterIsInstance<EditText>().first().setText(value)
    }

    /** Runs the main looper (and its clock) until the condition holds; replies arrive from the server's thread. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // The do-while always runs the looper at least once before checking the condition.
        do {
            // idleFor also advances the looper's clock, so work posted with a delay runs too, not
            // just work already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        // On timeout the message names the current destination and any pending error event, to
        // show where the flow stopped.
        throw AssertionError("timed out on ${activity.resources.getResourceEntryName(destination() ?: 0)}, " +
            "error shown: ${ViewModelProvider(activity)[ErrorMessageViewModel::class.java].errorEvent.value}")
    }

    @Test
    fun reviewListsTheSuggestionAndConfirmHandsItToThePayroll() {
        connectToReview("011000015")
        // Waits for at least eight shown texts before comparing, so the list has been filled by
        // the server's reply.
        waitFor { texts(R.id.allocationsList).size >= 8 }
        // The host's bank appears as new with $250 from its "250.00" amount, First Harbor Bank as
        // primary, Riverbend Credit Union at $100, and Holiday Savings marked as removed.
        assertEquals(listOf("Demo Lender Bank", "$250", "New", "First Harbor Bank", "Primary", "Riverbend Credit Union", "$100",
            "Holiday Savings", activity.getString(R.string.arg_pd_allocation_removed)), texts(R.id.allocationsList))

        activity.findViewById<View>(R.id.confirmButton).performClick()
        waitFor { destination() == R.id.dataPartnerSuccessFragment }
        assertEquals(listOf("success brightline-logistics"), events)
        // The primary bank receives "remainder", and the removed Holiday Savings is no longer
        // among the deposits.
        assertEquals(listOf("Demo Lender Bank" to "250.00", "First Harbor Bank" to "remainder", "Riverbend Credit Union" to "100.00"),
            deposits())
    }

    @Test
    fun aBankAccountThePayrollRefusesEndsInThePayDistributionError() {
        // With this routing number the confirm below ends on the error screen rather than the
        // success screen.
        connectToReview("123456789")
        activity.findViewById<View>(R.id.confirmButton).performClick()
        waitFor { destination() == R.id.dataPartnerAlreadyErrorFragment }
        // Only the error callback fires; no success is recorded.
        assertEquals(listOf("error brightline-logistics"), events)
    }

    @Test
    fun splitBanksEditsTheAllocationsAndConfirmSubmitsThemAsEdited() {
        connectToReview("011000015")
        activity.findViewById<View>(R.id.editPDAllocations).performClick()
        // Waits for both the split screen and its removed-bank list, which fills after navigation.
        waitFor { destination() == R.id.dataPartnerSplitBanksFragment && texts(R.id.removedBankList).isNotEmpty() }
        assertEquals(listOf("Holiday Savings", "Previously: $50.00"), texts(R.id.removedBankList))

        // $6000 is above the $5,000 maximum, so confirm shows the error and stays on the screen;
        // the row is then set to $300.
        type("Demo Lender Bank", "$6000")
        activity.findViewById<View>(R.id.pdsConfirm).performClick()
        assertEquals("The value for Demo Lender Bank must be at most $5,000.", activity.findViewById<TextView>(R.id.errorMessageHolder).text.toString())
        type("Demo Lender Bank", "$300")

        // Riverbend Credit Union becomes primary before First Harbor Bank is removed.
        tap("Riverbend Credit Union", options = true)
        tap(activity.getString(R.string.arg_mark_primary))
        tap("First Harbor Bank", options = true)
        tap("Remove")
        // The second "Remove" tap finds the text again, and tap looks in a showing dialog before
        // the activity.
        tap("Remove")
        // In percent mode Holiday Savings is restored; its row's last shown text must read 5%.
        activity.findViewById<View>(R.id.percentButton).performClick()
        tap("Holiday Savings", options = true)
        tap("Restore")
        assertEquals(listOf("Demo Lender Bank", "Riverbend Credit Union", "Holiday Savings"), titles())
        assertEquals("5%", texts(R.id.bankInputList).last())
        // Back in amount mode, Holiday Savings is removed again, so it is absent from the final
        // deposits.
        activity.findViewById<View>(R.id.ammountButton).performClick()
        tap("Holiday Savings", options = true)
        tap("Remove")
        tap("Remove")

        activity.findViewById<View>(R.id.addBankButton).performClick()
        waitFor { destination() == R.id.dataPartnerAddBankFragment }
        activity.findViewById<EditText>(R.id.accountName).setText("Cedar Co-op")
        activity.findViewById<EditText>(R.id.routingNumber).setText("011000015")
        activity.findViewById<EditText>(R.id.accountNumber).setText("12345678")
        // The account type is chosen by tapping the label and then the "Savings" option.
        tap(activity.getString(R.string.arg_account_type_label))
        tap("Savings")
        activity.findViewById<View>(R.id.pdsAddBankConfirm).performClick()
        // The manually added bank is back on the split screen once its row shows "Added manually".
        waitFor { destination() == R.id.dataPartnerSplitBanksFragment && "Added manually" in texts(R.id.bankInputList) }

        tap("Cedar Co-op", options = true)
        // Editing opens the add-bank form again; only the name is changed, and the same confirm
        // button saves it.
        tap(activity.getString(R.string.arg_edit))
        activity.findViewById<EditText>(R.id.accountName).setText("Cedar Credit Co-op")
        activity.findViewById<View>(R.id.pdsAddBankConfirm).performClick()
        waitFor { destination() == R.id.dataPartnerSplitBanksFragment && "Cedar Credit Co-op" in texts(R.id.bankInputList) }
        // The renamed bank is checked in percent mode as well, and the mode is then switched back
        // to amount before confirming.
        activity.findViewById<View>(R.id.percentButton).performClick()
        waitFor { "Cedar Credit Co-op" in titles() }
        assertEquals(listOf("Demo Lender Bank", "Riverbend Credit Union", "Cedar Credit Co-op"), titles())
        activity.findViewById<View>(R.id.ammountButton).performClick()

        activity.findViewById<View>(R.id.pdsConfirm).performClick()
        waitFor { destination() == R.id.dataPartnerSuccessFragment }
        assertEquals(listOf("success brightline-logistics"), events)
        // The server ends with Demo Lender Bank at 300, the new primary Riverbend Credit Union at
        // the remainder, and the added Cedar Credit Co-op. First Harbor Bank and Holiday Savings
        // are gone.
        assertEquals(listOf("Demo Lender Bank" to "300", "Riverbend Credit Union" to "remainder", "Cedar Credit Co-op" to "10"),
            deposits())
    }
}

/*
 * Robolectric tests that start the link SDK the way a host app does and check the first screen it
 * reaches. A LinkApiServer runs for each test: it is started before the test and closed after it.
 * startLink builds the config with the given plugin key, calls init and then startSDK from a plain
 * activity. It then checks that the recorded intent targets BelsaroMainActivity and builds that
 * activity from the intent. Server replies arrive on another thread, so every check goes through
 * waitFor, which keeps running the main looper until the condition holds.
 */
package com.belsaro

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.belsaro.standin.LinkApiServer
import com.belsaro.viewmodel.LinkViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A host activity configures the link SDK against the stand-in link API server and starts it. */
@RunWith(RobolectricTestRunner::class)
class LinkStartTest {
    private lateinit var server: LinkApiServer

    @Before
    fun startServer() {
        // A fresh server for every test, so one test's state never reaches the next.
        server = LinkApiServer().start()
    }

    @After
    fun stopServer() = server.close()

    /** What a host app does: build the config, init, start from its own activity; returns the SDK's activity. */
    private fun startLink(pluginKey: String): BelsaroMainActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = BelsaroConfig.Builder()
            .loginWith(pluginKey, server.apiHost)
            .setCallbackListener(object : Belsaro.BelsaroResultListener {
                override fun onTokenExpired(handler: (userToken: String) -> Unit) {}
            })
            .build()
        // The host is set on the built config before init, so the config the SDK receives already
        // carries the server's URL.
        config.serviceHost = server.url
        Belsaro.instance.init(config)
        Belsaro.instance.startSDK(host)
        // Robolectric records the intent rather than launching it; the test takes that recorded
        // intent and builds the SDK's activity from it itself.
        val started = shadowOf(host).nextStartedActivity
        assertEquals(BelsaroMainActivity::class.java.name, started.component?.className)
        return Robolectric.buildActivity(BelsaroMainActivity::class.java, started).setup().get()
    }

    /**
     * Null while the nav host has no current destination, so comparisons against an id simply fail
     * and the wait goes on.
     */
    private fun BelsaroMainActivity.destination() = findNavController(R.id.myNavHostFragment).currentDestination?.id

    /** Runs the main looper until the condition holds (replies arrive from the server's thread). */
    private fun waitFor(condition: () -> Boolean) {
        // A 10-second deadline; each pass checks it first, then runs the queued main-looper work,
        // then sleeps 10 ms so the server thread can post its reply.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun startOpensTheIntroWithThePluginsCompanyTheSearchBarAndTheCategories() {
        val activity = startLink("pk_demo_lender")
        val viewModel = ViewModelProvider(activity).get(LinkViewModel::class.java)

        // Waits first for the company name and then for the search field, because the intro is
        // only complete once both the reply and the layout have arrived.
        waitFor { viewModel.companyName.value != null }
        waitFor { activity.findViewById<View>(R.id.searchEditTextIntro)?.isShown == true }

        assertEquals(R.id.introFragment, activity.destination())
        // The company name comes from the server's reply for this plugin key; it is checked both
        // in the SDK's config and in the view model.
        assertEquals("Demo Lender", Belsaro.instance.config.companyName)
        assertEquals("Demo Lender", viewModel.companyName.value)
        assertEquals(Belsaro.instance.config.introSearchPlaceholder, activity.findViewById<TextView>(R.id.hintTextView).text.toString())
        // Each of the four category tabs must be shown, not merely present in the layout.
        for (tab in listOf(R.id.typeButtonContainer, R.id.employersTabButton, R.id.gigTabButton, R.id.payrollTabButton)) {
            assertTrue(activity.findViewById<View>(tab).isShown)
        }
    }

    @Test
    fun aPluginKeyTheServerDoesNotKnowOpensTheErrorScreen() {
        val activity = startLink("pk_unknown")

        // No explicit assertion is needed: if the error destination never comes, waitFor fails
        // with "timed out".
        waitFor { activity.destination() == R.id.errorFragment }
    }
}

/*
 * Hosts the navigation graph for the linking flow and sets up its startup state on a fresh launch.
 * onCreate either fires the view model's completion event or exchanges the configured user token,
 * then requests the plugin and app config through handlers that write into LinkViewModel. It also
 * stores analytics trackers on the Belsaro singleton and installs the graph with an "isRoot"
 * argument. The back-press and pop methods check that flag to decide where to stop or when to
 * close, and finish reports the close only for an instance that built the flow.
 */
package com.belsaro

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.belsaro.api.Api
import com.belsaro.api.FirebaseLinkApi
import com.belsaro.api.analytics.EventProperties
import com.belsaro.helpers.AnalyticsTracker
import com.belsaro.helpers.AuthFailures
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.BiTracker
import com.belsaro.helpers.ColorThemes
import com.belsaro.helpers.Event
import com.belsaro.helpers.TrackEvents
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.AppConfigHandler
import com.belsaro.viewmodel.LinkViewModel
import com.belsaro.viewmodel.PluginErrorHandler
import com.belsaro.viewmodel.PluginSuccessHandler

internal class BelsaroMainActivity: AppCompatActivity() {
    lateinit var viewModel: LinkViewModel
    lateinit var accountModel: AccountViewModel
    /**
     * Set only after the restore check passes, so a recreated instance that finishes at once sends
     * no close events and does not call onClose.
     */
    private var created = false

    override fun onSaveInstanceState(outState: Bundle) {
        // Writing any entry makes the bundle non-null when the activity is recreated, and onCreate
        // relies on that to detect a restore.
        outState.putByte("isCreated", 1)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A restored instance closes instead of rebuilding the flow, and because created stays
        // false, finish skips the close tracking and callback.
        if (savedInstanceState != null) {
            savedInstanceState.getByte("isCreated")
            finish()
            return
        }

        created = true

        setContentView(R.layout.arg_main_activity)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        viewModel = ViewModelProvider(this).get(LinkViewModel::class.java)
        // With no token, the completion event is set now and handled by PluginKeyObserver once it
        // is registered below, which loads the plugin. Otherwise any exception from
        // updateTokenWithUserToken is posted as AuthFailures instead of setting finished.
        if (Belsaro.instance.config.userToken == null ) {
            viewModel.completionEvent.value = Event(true)
        } else {
            val userToken = Belsaro.instance.config.userToken
            if (userToken != null) {
                try {
                    Api.instance.updateTokenWithUserToken(userToken)
                    viewModel.finished.value = true
                } catch (error: java.lang.Exception) {
                    viewModel.postError(AuthFailures)
                }
            }
        }

        val myPluginKey = Belsaro.instance.config.pluginKey

        // The handlers wrap the view model, so the plugin response or error ends up in its state
        // rather than in the activity.
        Api.instance.getPlugin(myPluginKey,
            PluginSuccessHandler(viewModel),
            PluginErrorHandler(viewModel)
        )

        accountModel = ViewModelProvider(this).get(AccountViewModel::class.java)

        // This only logs a warning: the pay distribution config has no effect unless one of the
        // two flags is set.
        if (Belsaro.instance.config.payDistributionConfig != null && !Belsaro.instance.config.payDistributionUpdateFlow && !Belsaro.instance.config.payDistributionItemsOnly) {
            Log.w("Belsaro Link", "Pay distribution config is defined but not used as payDistributionUpdateFlow and payDistributionItemsOnly are both false")
        }

        // New trackers are stored on the shared singleton for each launch; finish reads them back
        // with safe calls.
        Belsaro.instance.segment = AnalyticsTracker(this)
        Belsaro.instance.publicBi = BiTracker()
        Belsaro.instance.segment?.identifyUser(Api.instance.userId)
        Belsaro.instance.segment?.trackEvent(TrackEvents.LINK_INIT, null)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The observer is tied to this activity's lifecycle. It returns early when
        // getContentIfNotHandled yields null and otherwise loads the configured plugin key.
        viewModel.completionEvent.observe(this, PluginKeyObserver(this))
        viewModel.colorThemes = ColorThemes()
        FirebaseLinkApi.instance.getAppConfig(AppConfigHandler(viewModel))

        // Only the start destination gets isRoot = true; for every other entry getBoolean returns
        // false, so back handling treats this entry as the start of the flow.
        val rootBundle = bundleOf("isRoot" to true)
        val navHostFragment =
        supportFragmentManager.findFragmentById(R.id.myNavHostFragment)!!

        findNavController(navHostFragment.id)
            .setGraph(R.navigation.arg_navigation, rootBundle)
        Belsaro.instance.presentedActivity = this
    }

    private class PluginKeyObserver(private val activity: BelsaroMainActivity):
        Observer<Event<Boolean>> {
        override fun onChanged(isFinished: Event<Boolean>) {
            val finished = isFinished.getContentIfNotHandled() ?: return
            activity.viewModel.loadPlugin(Belsaro.instance.config.pluginKey)
        }
    }

    /**
     * On the root entry the activity finishes. Elsewhere the visible fragment may consume the
     * press by returning true from handleBackPress; if it doesn't, the stack unwinds to the root
     * instead of popping a single screen.
     */
    override fun onBackPressed() {
        val navHostFragment =
        supportFragmentManager.findFragmentById(R.id.myNavHostFragment)!!
        val navController = findNavController(navHostFragment.id)
        // Assumes the nav host is the first fragment in the manager; its primary navigation
        // fragment is the current screen (an image loader may add other children).
        val navFragment = supportFragmentManager.fragments[0] as Fragment
        val navChildFragmentManager = navFragment.childFragmentManager
        val currentFragment = navChildFragmentManager.primaryNavigationFragment
        // A fragment that does not implement BackPressHandler gives null here, so the press falls
        // through to popToRoot.
        val backPressableFragment = currentFragment as? BackPressHandler

        if (navController.currentBackStackEntry?.arguments?.getBoolean("isRoot") == true) {
            finish()
        } else if (true == backPressableFragment?.handleBackPress()) {
            return
        } else {
            popToRoot()
        }
    }

    fun popToListFragment() {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.myNavHostFragment)!!
        val navController = findNavController(navHostFragment.id)

        // Pops one entry at a time and stops at the first list or root entry. For example, root,
        // list, detail, edit pops edit and detail and stops on list. If neither is found, it stops
        // when one entry remains.
        while (navController.previousBackStackEntry != null) {
            navController.popBackStack()

            val isRoot = navController.currentBackStackEntry?.arguments?.getBoolean("isRoot") == true
            val isList = navController.currentBackStackEntry?.destination?.id == R.id.listFragment

            // Exit the loop if we find a destination that matches the criteria
            if (isList || isRoot) {
                break
            }
        }
    }

    fun popToRoot() {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.myNavHostFragment)!!
        val navController = findNavController(navHostFragment.id)

        // Continue popping the back stack until the current destination is where we want to stop.
        while (navController.previousBackStackEntry != null) {
            // Attempt to pop the back stack.
            navController.popBackStack()

            // Check if the current destination is what we're looking for.
            val isRoot = navController.currentBackStackEntry?.arguments?.getBoolean("isRoot") == true

            // Exit the loop if we find a destination that matches the criteria
            if (isRoot) {
                break
            }
        }
    }
    /**
     * The partner and account ids are read from the view model at close time, so they are null if
     * the flow never reached them. onClose runs and presentedActivity is cleared before
     * super.finish.
     */
    override fun finish() {
        if (created == true) {
            Belsaro.instance.segment?.trackEvent(TrackEvents.LINK_CLOSED, EventProperties(
                partnerId = viewModel.step.value?.dataPartner?.id,
                text = viewModel.accountId.value
            ))

            Belsaro.instance.publicBi?.trackEvent("link closed", viewModel.step.value?.dataPartner?.id, viewModel.accountId.value)
            Belsaro.instance.config.onBelsaroResultListener.onClose()
            Belsaro.instance.presentedActivity = null
        }
        super.finish()
    }

    override fun onPostResume() {
        // Any exception from super.onPostResume is printed and swallowed, so resuming continues
        // without rethrowing.
        try {
            super.onPostResume()
        } catch(error: java.lang.Exception) {
            error.printStackTrace()
        }
    }

    companion object
}

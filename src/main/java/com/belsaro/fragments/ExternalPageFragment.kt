/*
 * Shows a web page inside the app, reading its address, toolbar title and a help-text flag from
 * the fragment arguments. The WebView runs with JavaScript and DOM storage on. Its client shows a
 * loading spinner when each page load starts and hides it when that page first becomes visible. An
 * app-wide token-expiry event, watched while the view exists, replaces this screen with the
 * token-expiry screen.
 */
package com.belsaro.fragments

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.NavigationHelper

internal class ExternalPageFragment: Fragment(), BackPressHandler {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.arg_fragment_external_page, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.setTranslationZ(view, 1.1f)

        // The result is compared with true, so a null result counts as no event. The observer is
        // bound to viewLifecycleOwner, so it stops when the view is destroyed.
        Api.instance.showTokenExpireError.observe(viewLifecycleOwner) {
            if (it.getContentIfNotHandled() == true) {
                NavigationHelper.navigateReplace(findNavController(), R.id.tokenExpireFragment, null)
            }
        }

        view.findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
            requireActivity().onBackPressed()
        }

        val webView = view.findViewById<WebView>(R.id.webView1)
        webView.settings.also {
            it.javaScriptEnabled = true
            it.domStorageEnabled = true
        }

        webView.webViewClient = (object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The fragment's view is looked up each time the callback runs. If it is already
                // null, the spinner is not touched.
                this@ExternalPageFragment.view?.findViewById<ProgressBar>(R.id.webViewFragmentLoading)?.run {
                    visibility = View.VISIBLE
                }
            }

            // Fires once the new page's content is first drawn, which can be before every resource
            // has finished loading.
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                this@ExternalPageFragment.view?.findViewById<ProgressBar>(R.id.webViewFragmentLoading)?.run {
                    visibility = View.GONE
                }
            }
        })

        val url = arguments?.getString("url")

        webView.loadUrl(url)

        // Missing arguments and a missing key both give false, so the help text stays hidden
        // unless the caller asks for it.
        val showLoginHelp: Boolean = arguments?.getBoolean("showLoginHelp") ?: false
        val title = arguments?.getString("title")

        requireView().findViewById<TextView>(R.id.toolbarTitleTextView).text = title
        requireView().findViewById<AppCompatTextView>(R.id.companyLoginHelpText).apply {
            text = getString(R.string.arg_external_page_help, Belsaro.instance.config.companyName)
            // A height of 0 collapses the help text but keeps it in the layout. The text is still
            // filled in above.
            if (!showLoginHelp) {
                height = 0
            }
        }
    }

    /**
     * Pops this screen and returns true to report the back press as handled.
     */
    override fun handleBackPress(): Boolean {
        findNavController().popBackStack()
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

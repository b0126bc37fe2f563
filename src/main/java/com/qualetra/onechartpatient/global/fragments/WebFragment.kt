/*
 * Shows a titled web page inside the app: either a plain URL, or a MyChart page that the MyChart
 * library builds for a named mode. A launch lock from WPAPIWebViewManager starts when the view is
 * created and ends in onDestroy. onViewCreated prepares the web view, sets the title from the name
 * argument, then picks a path. No mode means the url argument is loaded directly. Any mode goes
 * through callCustomWebClient, whose callback loads or posts the built URL, or shows a toast and
 * pops the back stack on failure.
 */
package com.qualetra.onechartpatient.global.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast

import com.qualetra.onechartpatient.R

import epic.mychart.android.library.api.general.WPError
import epic.mychart.android.library.api.webview.WPAPIWebViewManager

import java.util.HashMap

open class WebFragment : DefaultFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.toggleToolbarVisibility(View.VISIBLE)
        super.setBackButton(false)
        // This is paired with endJumpTokenLaunchLock in onDestroy, so change or remove both
        // together.
        WPAPIWebViewManager.startJumpTokenLaunchLock()
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()
        requireView().findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // this@WebFragment reaches the fragment's view, because the callback's parameter
                // named view shadows it. Nothing happens if that view is already gone.
                this@WebFragment.view?.findViewById<LinearLayout>(R.id.progressBarlayout)?.let { this@WebFragment.hideProgressBar(it) }
                super.onPageFinished(view, url)
            }
        }
        val url: String? = arguments?.getString("url")
        val name: String? = arguments?.getString("name")
        val mode: String? = arguments?.getString("mode")
        // name!! throws a NullPointerException when the name argument is missing, so every caller
        // must pass name. url and mode may be absent.
        super.setToolbarTitle(name!!)

        // An empty or missing mode loads url as it is, and loads nothing if url is also null. Any
        // non-empty value is passed to callCustomWebClient as the mode key.
        if (mode.isNullOrEmpty()) {
            url?.let { requireView().findViewById<WebView>(R.id.webView).loadUrl(it) }
        } else {
            callCustomWebClient(webView = requireView().findViewById<WebView>(R.id.webView), modeKey = mode!!)
        }
    }

    override fun onDestroy() {
        WPAPIWebViewManager.endJumpTokenLaunchLock()
        super.onDestroy()
    }

    // Loads the MyChart URL configured for the given mode into the web view
    fun callCustomWebClient(webView : WebView, modeKey: String) {
        // The map stays empty, so no token values are supplied for the custom URL.
        val tokens = HashMap<String, String>()
        WPAPIWebViewManager.createCustomMyChartUrlForMode (
            applicationContext(),  // Use an application context
            modeKey, // Your custom mode
            tokens, // Token values for the custom URL
            object : WPAPIWebViewManager.IWPCreateMyChartUrlCallback {
                override fun onUrlCreated(myChartUrl: WPAPIWebViewManager.IWPMyChartUrlResponse) {  // Called when the URL was created
                    if (myChartUrl.isSsoPost) {  // SSO post: the web view has to post the data to the URL
                        // toByteArray encodes the already URI-encoded post data as UTF-8 bytes,
                        // which postUrl sends as the request body.
                        webView.postUrl (
                            myChartUrl.myChartUrl, myChartUrl.uriEncodedSsoPostData.toByteArray()
                        )
                    } else  // Otherwise the URL is loaded directly
                        webView.loadUrl (
                            myChartUrl.myChartUrl
                        )
                }

                override fun onUrlCreationFailed(error: WPError) {  // Shows the error and leaves the screen
                    Toast.makeText(
                        this@WebFragment.activity, error.message, Toast.LENGTH_SHORT
                    ).show()
                    requireActivity().supportFragmentManager.popBackStack()        }
            }
        )

    }

}

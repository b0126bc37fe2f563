/*
 * Shows a provider rating widget in a web view. It builds a small HTML page around the npi
 * argument, loads that page as inline data, and hides the progress bar once the page finishes. The
 * page's script fetches the widget code from an outside host and fills the two placeholder divs.
 * onViewCreated therefore sets up the web view first and loads the page last.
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

import com.qualetra.onechartpatient.R

open class RatingWebFragment : DefaultFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The back button is turned off before inflating. The inflated layout must contain the
        // webView and progressBarlayout views that onViewCreated looks up.
        super.setBackButton(false)
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each of these lines looks up the same web view again. JavaScript and both clients are
        // set before loadData, so the first load already runs the widget script and reports its
        // end.
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()
        requireView().findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // The qualified this@RatingWebFragment is needed because the callback's own
                // parameter named view shadows the fragment's view. The safe calls make this a
                // no-op if the fragment's view is already gone when the page ends.
                this@RatingWebFragment.view?.findViewById<LinearLayout>(R.id.progressBarlayout)?.let { this@RatingWebFragment.hideProgressBar(it) }
                super.onPageFinished(view, url)
            }
        }
        // If the npi argument is missing, npi is null and the string template writes the text null
        // into both data-npi attributes.
        val npi: String? = arguments?.getString("npi")
        // npi is the only value that varies in this page. The '#' in the widget colours is why the
        // markup is escaped before loading.
        val postData = "<html>\n" +
                "  <head>\n" +
                "    <link rel=\"stylesheet\" media=\"all\" href=\"/sites/default/files/css/css_cHn-QrdlUW3jOqhRTucHICoJpDwPBOPzSZGx_lc2cvA.css\">\n" +
                "    <link rel=\"stylesheet\" media=\"all\" href=\"/sites/default/files/css/css_3U9aP1klQM_UJ6JWB2UCPUDniQSolBvy_XWH-zIR3fg.css\">\n" +
                "    <script type='text/javascript' src='https://ratings.widgets.example/scripts/javascript/widgets/min/transparency.min.js'></script>\n" +
                "    <link rel='stylesheet' type='text/css' href='https://ratings.widgets.example/content/css/transparency.css' />\n" +
                "    <link rel='stylesheet' type='text/css' href='https://ratings.widgets.example/content/css/non-responsive.css' />         \n" +
                "    <style>.px-comment-wrapper { border-bottom: 1px solid #CCCCCC; padding-bottom: 14px; } .px-question { border-bottom: 1px solid #CCCCCC }</style>\n" +
                "  </head>\n" +
                "  <body>\n" +
                "    <div data-npi=\"$npi\" class=\"px-rating-questions\"></div>\n" +
                "    <div data-npi=\"$npi\" class=\"px-rating-comments\"></div>\n" +
                "    <script>\n" +
                "ProviderConnections.Transparency.initializeWidget({\n" +
                "  foregroundColor: '#ad122a',\n" +
                "  backgroundColor: '#ffffff',\n" +
                "  includeSentiment: false\n" +
                "});\n" +
                "    </script>\n" +
                "  </body>\n" +
                "</html>"

        // loadData gives the page no base URL, so the root-relative "/sites/..." stylesheet links
        // resolve to nothing; only the absolute widget URLs load. '#' is escaped, as in the data
        // URL it would start the fragment and cut the page short.
        requireView().findViewById<WebView>(R.id.webView).loadData(postData.replace("#", "%23"), "text/html", null)

    }

}

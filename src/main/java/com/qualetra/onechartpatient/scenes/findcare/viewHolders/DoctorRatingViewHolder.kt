/*
 * Shows a doctor's patient ratings by loading a built HTML page into the card's WebView. The page
 * pulls an external script and stylesheets, then places question and comment blocks tagged with
 * the doctor's NPI. When the page finishes loading, the card's progress bar is hidden. Rows
 * without patientRating leave the WebView and progress bar untouched.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorDetailRow

class DoctorRatingViewHolder(
    private var cardView: View,
var parent: ViewGroup): RecyclerView.ViewHolder(cardView) {


    fun build(row: FindDoctorDetailRow, context: Context) {

        if(row.patientRating != null){
            val npi = row.patientRating?.npi;
            // JavaScript must be enabled because the rating content is built by the page's script
            // after load.
            cardView.findViewById<WebView>(R.id.doctor_ratingwebView).settings.javaScriptEnabled = true
            cardView.findViewById<WebView>(R.id.doctor_ratingwebView).webChromeClient = WebChromeClient()
            // A new client is set on every bind, and its onPageFinished is the only path that
            // hides the progress bar.
            cardView.findViewById<WebView>(R.id.doctor_ratingwebView).webViewClient = object :WebViewClient(){
                override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                              hideProgressBar()
                    super.onPageFinished(view, url)
                }
           }
// Rating widget page, keyed by the doctor's NPI
val summary = """<html>
  <head>
    <link rel="stylesheet" media="all" href="/sites/default/files/css/css_cHn-QrdlUW3jOqhRTucHICoJpDwPBOPzSZGx_lc2cvA.css">
    <link rel="stylesheet" media="all" href="/sites/default/files/css/css_3U9aP1klQM_UJ6JWB2UCPUDniQSolBvy_XWH-zIR3fg.css">
    <script type='text/javascript' src='https://ratings-widget.example/scripts/javascript/widgets/min/transparency.min.js'></script>
    <link rel='stylesheet' type='text/css' href='https://ratings-widget.example/content/css/transparency.css' />
    <link rel='stylesheet' type='text/css' href='https://ratings-widget.example/content/css/non-responsive.css' />         
  </head>
  <body>
    <style>.px-comment-wrapper { border-bottom: 1px solid gray; padding-bottom: 14px; } .px-question { border-bottom: 1px solid gray }</style>
    <div data-npi="${npi}" class="px-rating-questions"></div>
    <div data-npi="${npi}" class="px-rating-comments"></div>
    <script>
ProviderConnections.Transparency.initializeWidget({
  foregroundColor: 'maroon',
  backgroundColor: 'white',
  includeSentiment: false
});
    </script>
  </body>
</html>"""
            // The page is passed as data rather than fetched from an address, but the absolute
            // script and stylesheet links inside it are still requested by the WebView.
            cardView.findViewById<WebView>(R.id.doctor_ratingwebView).loadData(summary, "text/html", null)

        }

    }

    /**
     * Looks up the progress bar inside this card's view each time it is called.
     */
    private fun hideProgressBar() {
        cardView.findViewById<ProgressBar>(R.id.globalProgressBar).visibility = View.GONE
    }

}

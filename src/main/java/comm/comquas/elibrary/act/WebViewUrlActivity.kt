/*
 * A bare WebView fills the screen and loads the "url" intent extra with JavaScript enabled. Load
 * errors appear as an info dialog holding the error description, reported through whichever error
 * callback the platform version invokes.
 */
package comm.comquas.elibrary.act

import android.annotation.TargetApi
import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import comm.comquas.abcpay.uty.MyDialogUty

class WebViewUrlActivity : Activity() {

    private var mWebview: WebView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the extra is missing.
        val url = intent.getStringExtra("url")
        mWebview = WebView(this)
        mWebview?.settings?.javaScriptEnabled = true // enable javascript
        mWebview?.webViewClient = object: WebViewClient() {
            // Used below API level M, where only this overload receives errors.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                MyDialogUty.showInfoDialog(
                    this@WebViewUrlActivity, null, "", "Error", description,
                    getString(android.R.string.yes)
                )
            }
            // On M and above this overload is called instead of the older one, and shows the one
            // dialog for each error.
            @TargetApi(android.os.Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, req: WebResourceRequest, rerr: WebResourceError) {
                MyDialogUty.showInfoDialog(
                    this@WebViewUrlActivity, null, "", "Error",
                    rerr.description.toString(),
                    getString(android.R.string.yes)
                )
            }
        }
        mWebview?.loadUrl(url)
        // The WebView itself is the whole content view, with no layout file.
        setContentView(mWebview)
    }
}

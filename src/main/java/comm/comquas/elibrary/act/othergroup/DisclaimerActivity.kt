/*
 * Fetches the disclaimer from the API as soon as the screen is created and fills the title, body
 * and, when a URL is given, the image. The call runs on the io scheduler and delivers on the main
 * thread, with a loading dialog shown from subscription until it ends in any way. Headers combine
 * content type, locale and, for signed-in users only, authorization. The subscription is kept in
 * compositeDisposable and disposed in onDestroy, and errors appear in an info dialog.
 */
package comm.comquas.elibrary.act.othergroup

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatDialog

import com.squareup.picasso.Picasso

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_disclaimer.*

import org.json.JSONObject

import retrofit2.HttpException

class DisclaimerActivity : MyBaseActivity() {
    /**
     * Lazily created the first time callDisclaimer uses it, so the activity context already
     * exists.
     */
    private val myApiService: ApiService by lazy {
        ProvideRetrofit.create(this)
    }
    /**
     * Assigned in onCreate before callDisclaimer adds the request to it; onDestroy depends on that
     * assignment having run.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Holds the dialog shown on subscribe, so the finally step can close it and a repeated
     * subscribe closes the old one before showing a new one.
     */
    private var loadingDialog: AppCompatDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclaimer)
        compositeDisposable = CompositeDisposable()
        setupToolbar()
        callDisclaimer()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun callDisclaimer() {
        // Later putAll calls overwrite earlier keys, so a locale entry wins over an authorization
        // or content-type entry with the same name.
        val tmpHeaderH = mutableMapOf<String, String>()
        tmpHeaderH.putAll(contentTypeH)
        if (!isGuest) {
            tmpHeaderH.putAll(authorizationH)
        }
        tmpHeaderH.putAll(xAppLocaleH)
        compositeDisposable.add(
            myApiService.callDisclaimer(tmpHeaderH)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally {
                    // After success, error or disposal alike, the loading dialog is dismissed.
                    loadingDialog?.dismiss()
                }
                .subscribe({ tmpDisclaimerModel ->
                    footerDonate.visibility = View.VISIBLE
                    tvTitle.text = MyApp.displayMyanmarFontRemoveHTML(tmpDisclaimerModel.data?.title.toString())
                    tvBody.text = MyApp.displayMyanmarFontRemoveHTML(tmpDisclaimerModel.data?.body.toString())
                    // A null or empty mediumImage skips loading, leaving ivImage unchanged; a
                    // non-empty URL loads through Picasso with the 16:9 placeholder.
                    if (tmpDisclaimerModel.data?.mediumImage.isNullOrEmpty()) {
                    } else {
                        Picasso.get()
                            .load(tmpDisclaimerModel.data?.mediumImage.toString())
                            .placeholder(R.drawable.placeholder_16_9)
                            .into(ivImage)
                    }
                }, { throwable ->
                    // handle error of throwable when we use retrofit2
                    var errorMessage = throwable.message
                    // Only HttpException carries a response to inspect; other failures, such as a
                    // lost connection, reach the dialog with their own message.
                    if (throwable is HttpException) {
                        // As in AboutUsActivity, only a 422 body is parsed, and without an "error"
                        // field the throwable's message stays.
                        if (throwable.response()?.code() == 422) {
                            val tmpBody = throwable.response()?.errorBody()
                            errorMessage = runCatching { JSONObject(tmpBody?.string()).getString("error") }.getOrDefault(errorMessage)
                        }
                    }
                    MyDialogUty.showInfoDialog(this, null, "", "Error", errorMessage.toString(), getString(android.R.string.yes))
                })
        )
    }

    private fun myToolBarAction(title: String? = "", showImage: Boolean = false) {
        if (showImage) {
            toolbar.title = ""
            ivToolbarImage.visibility = View.VISIBLE
        } else {
            toolbar.title = title
            ivToolbarImage.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes the pending request, so a response after destruction never updates the
        // views, and doFinally still dismisses the dialog.
        compositeDisposable.clear()
    }
}

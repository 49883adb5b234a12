/*
 * Loads the about-us content from the API once, on creation, and shows its title, body and
 * optional image, with a loading dialog while the call runs. The request headers are merged from
 * the contentTypeH, authorizationH and xAppLocaleH maps, and authorization is left out for guests.
 * The single subscription is held in compositeDisposable, which onDestroy clears. Failures appear
 * in an info dialog; a 422 response's "error" field is used as the message when it can be read.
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

import kotlinx.android.synthetic.main.activity_about_us.*

import org.json.JSONObject

import retrofit2.HttpException

class AboutUsActivity : MyBaseActivity() {
    /**
     * Built on first access, which is the request made from onCreate.
     */
    private val myApiService: ApiService by lazy {
        ProvideRetrofit.create(this)
    }
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Tracks the visible loading dialog so doFinally can dismiss it, and so a new subscription
     * replaces the dialog instead of stacking a second one.
     */
    private var loadingDialog: AppCompatDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        compositeDisposable = CompositeDisposable()
        setupToolbar()
        callAboutUs()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun callAboutUs() {
        // The maps are merged in this order, so on a duplicate key xAppLocaleH overrides
        // authorizationH, which overrides contentTypeH.
        val tmpHeaderH = mutableMapOf<String, String>()
        tmpHeaderH.putAll(contentTypeH)
        if (!isGuest) {
            tmpHeaderH.putAll(authorizationH)
        }
        tmpHeaderH.putAll(xAppLocaleH)
        compositeDisposable.add(
            myApiService.callAboutUs(tmpHeaderH)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally {
                    // Runs after success, error and disposal, so the dialog never stays up.
                    loadingDialog?.dismiss()
                }
                .subscribe({ tmpAboutUsModel ->
                    footerDonate.visibility = View.VISIBLE
                    tvTitle.text = MyApp.displayMyanmarFontRemoveHTML(tmpAboutUsModel.data?.title.toString())
                    tvBody.text = MyApp.displayMyanmarFontRemoveHTML(tmpAboutUsModel.data?.body.toString())
                    // With no image URL this branch is empty and ivImage keeps what the layout
                    // gives it; otherwise the placeholder shows until Picasso has loaded the
                    // image.
                    if (tmpAboutUsModel.data?.mediumImage.isNullOrEmpty()) {
                    } else {
                        Picasso.get()
                            .load(tmpAboutUsModel.data?.mediumImage.toString())
                            .placeholder(R.drawable.placeholder_16_9)
                            .into(ivImage)
                    }
                }, { throwable ->
                    // handle error of throwable when we use retrofit2
                    var errorMessage = throwable.message
                    // Network failures and HTTP codes other than 422 keep throwable.message. For
                    // example, a 422 body of {"error":"x"} shows x instead.
                    if (throwable is HttpException) {
                        if (throwable.response()?.code() == 422) {
                            val tmpBody = throwable.response()?.errorBody()
                            // errorBody() can be read only once, and a body without "error" keeps
                            // the throwable's message.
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
        // Disposing the request here stops its callbacks from touching the destroyed views, and
        // doFinally then dismisses any open loading dialog.
        compositeDisposable.clear()
    }
}

/*
 * A form screen sends a description for the resource id passed in the intent to the
 * submit-for-approval API. The submit button first checks that the description is not empty. It
 * then posts the text as a multipart form field with accept, optional authorization and locale
 * headers. The call runs on the io scheduler and reports on the main thread, and a loading dialog
 * covers it throughout. Success returns RESULT_OK and finishes, a failure shows the error message
 * in a dialog, and onDestroy clears any pending call.
 */
package comm.comquas.elibrary.act

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.app.AppCompatActivity
import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.elibrary.R
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.LinkedHashMap
import kotlinx.android.synthetic.main.activity_submit_resource.*
import okhttp3.MultipartBody
import okhttp3.RequestBody

class SubmitResourceActivity : AppCompatActivity() {

    /**
     * Built on first access, which is the first submit.
     */
    private val myApiService: ApiService by lazy {
        ProvideRetrofit.create(this)
    }

    private var loadingDialog: AppCompatDialog? = null
    /**
     * Stays 0 when extras exist but hold no "id" entry.
     */
    private var resourceId: Int = 0
    private var compositeDisposable: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_submit_resource)
        setupToolbar()
        // Any extras at all enable the button, even without an "id".
        if (intent.extras != null) {
            resourceId = intent.getIntExtra("id", 0)
            setupViewClick()
        } else {
            MyDialogUty.showInfoDialog(
                this@SubmitResourceActivity,
                null,
                "",
                "Error",
                "Error In pass data.",
                getString(android.R.string.yes)
            )
        }
    }

    private fun setupViewClick() {
        btnSubmitResource.setSafeOnClickListener {
            if (!checkIsValid()) return@setSafeOnClickListener
            callSubmitForApproval()
        }
    }

    private fun checkIsValid(): Boolean {
        // Only emptiness is checked, so a description of spaces passes.
        if (etDescription.text.isEmpty()) {
            etDescription.error = getString(R.string.is_required_formatted, etDescription.hint)
            // Scrolls the container to the field so the error shown on it is visible.
            nsv.scrollTo(0, etDescription.top)
            return false
        }
        return true
    }

    private fun callSubmitForApproval() {
        // Each map key becomes the name of a multipart part, and each value is sent as a
        // form-typed body.
        val description = LinkedHashMap<String, RequestBody>()
        description["description"] =
            RequestBody.create(MultipartBody.FORM, etDescription.text.toString())

        // Dismissing any earlier dialog first keeps only one loading dialog tracked by the field.
        loadingDialog?.dismiss()
        loadingDialog = MyDialogUty.showLoadingDialog(this@SubmitResourceActivity)
        val apiHeaders = LinkedHashMap<String, String>()
        // Headers are merged in order: accept, then authorization for non-guests, then locale; a
        // later map overwrites any key it shares with an earlier one.
        apiHeaders.putAll(MyBaseActivity.acceptH)
        if (!MyBaseActivity.isGuest) {
            apiHeaders.putAll(MyBaseActivity.authorizationH)
        }
        apiHeaders.putAll(MyBaseActivity.xAppLocaleH)
        val disposable = myApiService
            .callSubmitForApproval(apiHeaders, description, resourceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // Runs on success, on error and on disposal, so the dialog never outlives the
                // call.
                loadingDialog?.dismiss()
            }
            .subscribe({ r ->
                val resultIntent = Intent()
                // The result carries no extras, so the caller learns only that the submit
                // succeeded.
                setResult(RESULT_OK, resultIntent)
                finish()
            }, { e ->
                MyDialogUty.showInfoDialog(
                    this@SubmitResourceActivity, null, "", "Error", e.message.toString(),
                    getString(android.R.string.yes)
                )
            })
        compositeDisposable.add(disposable)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Submit Resource"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes an in-flight call, so its callbacks never touch a destroyed activity.
        compositeDisposable.clear()
    }
}

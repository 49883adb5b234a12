/*
 * Asks the server to send a new verification code for the credential typed in etVerificationCode,
 * and shows the outcome in an info dialog. onCreate sets up the toolbar, creates the
 * CompositeDisposable and wires the submit button. The button calls callOTP only when the field is
 * non-empty. callOTP shows a loading dialog while the request runs on the io scheduler, then shows
 * the server message or an error text on the main thread. Only the success dialog is given this
 * activity as its callback, so confirming it is what reaches myDialogCallback and closes the
 * screen.
 */
package comm.comquas.elibrary.act.signup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialog
import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_resend_verification_code.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Requests a new verification code for the entered credential.
 */
class ReSendVerificationCodeActivity : MyBaseActivity(), MyDialogUty.MyDialogCallback<String> {


    /**
     * Built on first access, which happens inside callOTP after onCreate, with this activity
     * passed to ProvideRetrofit.create.
     */
    private val myApiService: ApiService by lazy { ProvideRetrofit.create(this) }

    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Holds the one loading dialog for the current request: doOnSubscribe replaces it and
     * doFinally dismisses it.
     */
    private var loadingDialog: AppCompatDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resend_verification_code)

        setupToolbar()

        // The disposable is created here, after setContentView, so that callOTP can add to it. It
        // is cleared in onDestroy.
        compositeDisposable = CompositeDisposable()
        setupViewClick()
    }


    private fun setupViewClick() {


        btnSubmit.setSafeOnClickListener {
            // Only emptiness is tested, so input made only of spaces still goes to the server.
            if (etVerificationCode.text.toString().isNotEmpty()) {
                callOTP()
            } else {
                // The error text is formatted with the field's own hint, so it names whatever
                // label the layout gives the field.
                etVerificationCode.error = getString(
                    R.string.is_required_formatted,
                    etVerificationCode.hint
                )
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        // An empty title hides the default activity label but keeps the up arrow shown by the next
        // line.
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun callOTP() {
        val parameterDataStringJson = JSONObject()
        parameterDataStringJson.put("credential", etVerificationCode.text.toString())
        val parameterBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), parameterDataStringJson.toString())
        val headersMap = mutableMapOf<String, String>()
        // Headers are merged in this order, and a later map overwrites an earlier one on the same
        // key, so xAppLocaleH wins any clash.
        headersMap.putAll(acceptH)
        headersMap.putAll(contentTypeH)
        // The authorization header is added only for signed-in users, so guests call the endpoint
        // without it.
        if (!isGuest) {
            headersMap.putAll(authorizationH)
        }
        headersMap.putAll(xAppLocaleH)
        compositeDisposable.add(
            myApiService
                .callResendOTP(headersMap, parameterBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Any dialog left from an earlier submit is closed first, so a second request
                    // does not leave an extra loading dialog on screen.
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally {
                    // This runs after either success or error, and on disposal, so the loading
                    // dialog never stays up.
                    loadingDialog?.dismiss()
                }
                .subscribe(
                    { resultDataParse ->
                        MyDialogUty.showInfoDialog(
                            context = this,
                            callback = this,
                            action = "",
                            title = "Register Success",
                            message = "${resultDataParse.message}",
                            positiveButtonTitle = getString(android.R.string.yes)
                        )
                    },
                    { resultErr: Throwable ->
                        var messageError = resultErr.message
                        // Failures that are not HTTP errors, such as network exceptions, show
                        // their own message, and a null message is shown as the text "null".
                        if (resultErr is HttpException) {
                            if (resultErr.response()?.code() == 422) {
                                val errorBody = resultErr.response()?.errorBody()
                                // Only a 422 response body is parsed. Without a JSON object
                                // carrying an "error" string, the exception's message stays.
                                messageError = runCatching { JSONObject(errorBody?.string()).getString("error") }.getOrDefault(messageError)
                            }
                        }
                        MyDialogUty.showInfoDialog(
                            context = this,
                            action = "",
                            title = "Error",
                            message = "$messageError",
                            positiveButtonTitle = getString(android.R.string.yes)
                        )
                    }
                )
        )
    }

    /**
     * Only the empty action is handled, and that is the action the success dialog uses. Pressing
     * cancel does nothing.
     */
    override fun myDialogCallback(action: String, pressOk: Boolean, requireData: String?) {
        when (action) {
            "" -> {
                if (pressOk) {
                    // Reports RESULT_OK with an empty Intent and closes the screen.
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the pending request stops its callbacks from reaching a destroyed activity.
        compositeDisposable.clear()
    }
}

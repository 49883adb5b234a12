/*
 * Lets a new user submit the verification code sent at sign-up, with a prompt naming the phone and
 * email passed in the starting Intent. onCreate fills tvPhone from the "phone" and "email" extras,
 * or shows an error dialog when the Intent has no extras. It then wires two clicks: submit posts
 * the code as "otp_code" through callOTP, and tvRequestAgain opens ReSendVerificationCodeActivity.
 * callOTP follows the same steps as the resend screen: it builds the headers, runs the call on the
 * io scheduler behind a loading dialog, and shows the result on the main thread. Confirming the
 * success dialog reaches myDialogCallback, which sets RESULT_OK and finishes.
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
import kotlinx.android.synthetic.main.activity_verification.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Implements MyDialogCallback so that the success dialog can report back and close this screen.
 */
class RegisterVerificationActivity : MyBaseActivity(), MyDialogUty.MyDialogCallback<String> {


    /**
     * Created lazily on first use in callOTP, with this activity passed to ProvideRetrofit.create.
     */
    private val myApiService: ApiService by lazy { ProvideRetrofit.create(this) }

    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Tracks the loading dialog for the request in flight, so a new request or doFinally can
     * dismiss it.
     */
    private var loadingDialog: AppCompatDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)

        setupToolbar()

        compositeDisposable = CompositeDisposable()
        // Only the presence of some extras is checked. If either key is missing, getStringExtra
        // returns null and the formatted prompt shows "null" in its place.
        if (intent.extras != null) {
            tvPhone.text = getString(
                R.string.sign_up_enter_verification_code_text,
                intent.getStringExtra("phone"),
                intent.getStringExtra("email")
            )
        } else {
            // This dialog gets no callback and setup continues, so the submit button still works
            // without the extras.
            MyDialogUty.showInfoDialog(
                context = this,
                action = "",
                title = "Error",
                message = "Error In pass data.",
                positiveButtonTitle = getString(android.R.string.yes)
            )
        }


        setupViewClick()
    }


    private fun setupViewClick() {


        btnSubmit.setSafeOnClickListener {
            // An empty field never reaches the server. Any non-empty text, even spaces, is sent.
            if (etVerificationCode.text.toString().isNotEmpty()) {
                callOTP()
            } else {
                // Unlike the resend screen, the error names a fixed string resource rather than
                // the field's hint.
                etVerificationCode.error = getString(
                    R.string.is_required_formatted,
                    getString(R.string.sign_up_verification_code_text)
                )
            }
        }

        tvRequestAgain.setSafeOnClickListener {
            // Opened with startActivity, so this screen stays underneath and is shown again when
            // the resend screen finishes.
            startActivity(Intent(this, ReSendVerificationCodeActivity::class.java))
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun callOTP() {
        val parameterDataStringJson = JSONObject()
        // For example, typing 482913 sends the body {"otp_code":"482913"}.
        parameterDataStringJson.put("otp_code", etVerificationCode.text.toString())
        val parameterBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), parameterDataStringJson.toString())
        val headersMap = mutableMapOf<String, String>()
        // Later maps overwrite earlier ones on the same key, so the locale header added last takes
        // precedence.
        headersMap.putAll(acceptH)
        headersMap.putAll(contentTypeH)
        // Guests send no authorization header, while signed-in users include it.
        if (!isGuest) {
            headersMap.putAll(authorizationH)
        }
        headersMap.putAll(xAppLocaleH)
        compositeDisposable.add(
            myApiService
                .callOTP(headersMap, parameterBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Closes any loading dialog left from an earlier submit before showing a new
                    // one.
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally {
                    // This runs after the success or error callback, or on disposal, so the result
                    // dialog appears first and the loading dialog then closes on the main thread.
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
                        // A failure that is not an HttpException, such as a timeout, goes straight
                        // to the dialog with its own message, which may be null and then shows as
                        // "null".
                        if (resultErr is HttpException) {
                            if (resultErr.response()?.code() == 422) {
                                val errorBody = resultErr.response()?.errorBody()
                                // The same rule applies here: a 422 body without a JSON "error"
                                // string keeps the exception's message. Any other status shows the
                                // exception's own message.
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
     * Handles only the empty action, which is the one the success dialog sends. The error dialogs
     * pass no callback, so they never come here.
     */
    override fun myDialogCallback(action: String, pressOk: Boolean, requireData: String?) {
        when (action) {
            "" -> {
                if (pressOk) {
                    // RESULT_OK with an empty Intent tells the caller that verification succeeded
                    // before the screen closes.
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes any request still running, so no result dialog is shown for a
        // destroyed activity.
        compositeDisposable.clear()
    }

}

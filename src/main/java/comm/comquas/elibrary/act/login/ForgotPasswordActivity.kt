package comm.comquas.elibrary.act.login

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
import kotlinx.android.synthetic.main.activity_forgot_password.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Asks the server to send a password reset for the entered phone number or e-mail.
 */
class ForgotPasswordActivity : MyBaseActivity(), MyDialogUty.MyDialogCallback<String> {

    private val myApiService: ApiService by lazy { ProvideRetrofit.create(this) }

    private val compositeDisposable = CompositeDisposable()
    private var loadingDialog: AppCompatDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        btnSubmit.setSafeOnClickListener {
            if (etCredential.text.toString().isNotEmpty()) {
                callForgotPassword()
            } else {
                etCredential.error = getString(R.string.is_required_formatted, etCredential.hint)
            }
        }
    }

    private fun callForgotPassword() {
        val parameterDataStringJson = JSONObject()
        parameterDataStringJson.put("credential", etCredential.text.toString())
        val parameterBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), parameterDataStringJson.toString())
        val headersMap = mutableMapOf<String, String>()
        headersMap.putAll(acceptH)
        headersMap.putAll(contentTypeH)
        headersMap.putAll(xAppLocaleH)
        compositeDisposable.add(
            myApiService
                .callForgotPassword(headersMap, parameterBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally {
                    loadingDialog?.dismiss()
                }
                .subscribe(
                    { resultDataParse ->
                        MyDialogUty.showInfoDialog(
                            context = this,
                            callback = this,
                            action = "",
                            title = "Forgot Password",
                            message = "${resultDataParse.message}",
                            positiveButtonTitle = getString(android.R.string.yes)
                        )
                    },
                    { resultErr: Throwable ->
                        var messageError = resultErr.message
                        if (resultErr is HttpException) {
                            if (resultErr.response()?.code() == 422) {
                                messageError = runCatching { JSONObject(resultErr.response()?.errorBody()?.string()).getString("error") }.getOrDefault(messageError)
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
     * A positive press on the success dialog returns to the login screen.
     */
    override fun myDialogCallback(action: String, pressOk: Boolean, requireData: String?) {
        if (action == "" && pressOk) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
    }
}

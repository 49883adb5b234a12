package comm.comquas.elibrary.act.profile

import android.os.Bundle
import android.widget.EditText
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
import kotlinx.android.synthetic.main.activity_change_password.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Changes the signed-in user's password; the server checks the current one.
 */
class ChangePasswordActivity : MyBaseActivity(), MyDialogUty.MyDialogCallback<String> {

    private val myApiService: ApiService by lazy { ProvideRetrofit.create(this) }

    private val compositeDisposable = CompositeDisposable()
    private var loadingDialog: AppCompatDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.menu_change_password)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        btnSubmit.setSafeOnClickListener {
            // Every empty field gets its own inline error; the request is sent only when none is empty.
            var valid = true
            for (editText in listOf<EditText>(etCurrentPassword, etNewPassword, etConfirmPassword)) {
                if (editText.text.toString().isEmpty()) {
                    editText.error = getString(R.string.is_required_formatted, editText.hint)
                    valid = false
                }
            }
            if (valid) callChangePassword()
        }
    }

    private fun callChangePassword() {
        val parameterDataStringJson = JSONObject()
        parameterDataStringJson.put("current_password", etCurrentPassword.text.toString())
        parameterDataStringJson.put("password", etNewPassword.text.toString())
        parameterDataStringJson.put("password_confirmation", etConfirmPassword.text.toString())
        val parameterBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), parameterDataStringJson.toString())
        val headersMap = mutableMapOf<String, String>()
        headersMap.putAll(acceptH)
        headersMap.putAll(contentTypeH)
        headersMap.putAll(authorizationH)
        headersMap.putAll(xAppLocaleH)
        compositeDisposable.add(
            myApiService
                .callChangePassword(headersMap, parameterBody)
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
                            title = getString(R.string.menu_change_password),
                            message = "${resultDataParse.message}",
                            positiveButtonTitle = getString(android.R.string.yes)
                        )
                    },
                    { resultErr: Throwable ->
                        var messageError = resultErr.message
                        if (resultErr is HttpException) {
                            if (resultErr.response()?.code() == 422) {
                                // The body is {"message", "errors": {field: [..]}} or {"error"}; the
                                // first message of each field goes on its own line.
                                val jObjError = runCatching { JSONObject(resultErr.response()?.errorBody()?.string()) }.getOrNull()
                                messageError = jObjError?.optString("message", jObjError.optString("error")) ?: messageError
                                jObjError?.optJSONObject("errors")?.let { errors ->
                                    for (key in errors.keys()) {
                                        messageError = "$messageError\n${errors.getJSONArray(key).optString(0)}"
                                    }
                                }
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
     * A positive press on the success dialog closes the screen.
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

/*
 * Login screen that either signs in with the typed name and password or, when a login result is
 * already stored in Hawk under the key checked in onCreate, hides the form and exchanges the
 * stored refresh token for a new one. Both paths build a JSON grant body and send it through the
 * same ApiService login call on an IO thread. A loading dialog shows while the call runs, the
 * returned LoginModel is stored under that key, and MainActivity opens. Error dialogs report back
 * through myDialogCallback, matched by action string, to restart this screen or log out. Every
 * request is held in compositeDisposable, which onDestroy clears.
 */
package comm.comquas.elibrary.act.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.Group

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.GsonBuilder
import com.orhanobut.hawk.Hawk

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MainActivity
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.act.info.InfoGraphicActivity
import comm.comquas.elibrary.act.signup.SignUpActivity
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.LoginErrorModel
import comm.comquas.elibrary.model.LoginModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Implements MyDialogUty.MyDialogCallback so dialogs created with this activity as callback return
 * their action string and button choice to myDialogCallback.
 */
class LoginActivity : MyBaseActivity(), MyDialogUty.MyDialogCallback<String> {

    /**
     * Created in onCreate before any request can be added. onDestroy clears it.
     */
    private lateinit var compositeDisposable: CompositeDisposable

    /**
     * Only the most recent loading dialog is kept. Each request dismisses any earlier one before
     * showing its own.
     */
    private var loadingDialog: AppCompatDialog? = null

    /**
     * The Retrofit service is built on the first request, with this activity passed in.
     */
    private val myApiService: ApiService by lazy {
        ProvideRetrofit.create(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //first time show graphic info screen
        if (!Hawk.get<Boolean>("info", false)) {
            // Launched only while the "info" flag is unset (it defaults to false). The result
            // comes back under request code 188 in onActivityResult.
            startActivityForResult(
                Intent(this@LoginActivity, InfoGraphicActivity::class.java),
                188
            )
        }

        // Must run before the findViewById lookups below and before callLoginRefresh, which touch
        // views of this layout.
        setContentView(R.layout.activity_login)

        // Created before the stored-login check because callLoginRefresh adds its request to it.
        compositeDisposable = CompositeDisposable()

        // check already login
        if (Hawk.contains("SVYt2wf3y9ETg6FN")) {
            // hide login ui
            findViewById<Group>(R.id.group).visibility = View.GONE

            // call refresh
            if (!isOnline()) {
                // This activity is passed as callback with its own action, so pressing OK restarts
                // the screen to try the refresh again.
                MyDialogUty.alertDialogNetworkDefaultOK(
                    this@LoginActivity,
                    this@LoginActivity,
                    "jq6YCnZ7tcE5XwKy",
                    "Offline",
                    "Your network is unavailable. Check your mobile data or wifi connection."
                )
            } else {
                // The form stays hidden. Success leaves for MainActivity, and failure opens the
                // refresh error dialog.
                callLoginRefresh()
            }
        } else {
            // show login ui
            findViewById<Group>(R.id.group).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.tvForgotPassword).paintFlags = Paint.UNDERLINE_TEXT_FLAG

        setupSelectedLanguage()

        setupViewClick()
    }

    private fun setupViewClick() {
        // Sign-up and sign-in both check connectivity first. Their offline dialogs pass no
        // callback and an empty action, so dismissing them only closes the dialog.
        findViewById<AppCompatButton>(R.id.btnSignUp).setSafeOnClickListener {
            if (!isOnline()) {
                MyDialogUty.alertDialogNetworkDefaultOK(
                    this@LoginActivity,
                    null,
                    "",
                    "Offline",
                    "Your network is unavailable. Check your mobile data or wifi connection."
                )
            } else {
                startActivity(Intent(this@LoginActivity, SignUpActivity::class.java))
            }
        }

        findViewById<AppCompatButton>(R.id.btnSignIn).setSafeOnClickListener {
            if (!isOnline()) {
                MyDialogUty.alertDialogNetworkDefaultOK(
                    this@LoginActivity,
                    null,
                    "",
                    "Offline",
                    "Your network is unavailable. Check your mobile data or wifi connection."
                )
            } else {
                // Validation runs only when online, and an invalid form sends no request.
                if (!checkIsValid()) {
                    return@setSafeOnClickListener
                }
                callLogin()
            }
        }

        findViewById<TextView>(R.id.tvForgotPassword).setSafeOnClickListener {
            startActivity(Intent(this@LoginActivity, ForgotPasswordActivity::class.java))
        }


        findViewById<TextView>(R.id.tvLoginAsGuest).setSafeOnClickListener {
            // Guest entry opens MainActivity without storing any login result.
            goMainActivity()
        }

        // Item 0 picks English and item 1 Myanmar; picking the shown language changes nothing.
        findViewById<LinearLayout>(R.id.llSelectedLanguage).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                val popupMenu =
                    PopupMenu(
                        this@LoginActivity,
                        findViewById<LinearLayout>(R.id.llSelectedLanguage),
                        Gravity.RIGHT
                    )
                popupMenu.menu.add(1, 0, 0, getString(R.string.language_english))
                    .setIcon(R.mipmap.ic_uk_round)
                popupMenu.menu.add(1, 1, 1, getString(R.string.language_myanmar))
                    .setIcon(R.mipmap.ic_myanmar_round)

                // force the popup to show the item icons
                try {
                    // Reads the private mPopup field of androidx PopupMenu and calls its
                    // setForceShowIcon by reflection. Any missing field or method lands in the
                    // catch.
                    val popup = PopupMenu::class.java.getDeclaredField("mPopup")
                    popup.isAccessible = true
                    val menu = popup.get(popupMenu)
                    menu.javaClass
                        .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                        .invoke(menu, true)
                } catch (e: Exception) {
                    // Without icons the popup still shows below, with its item listener.
                }
                popupMenu.show()
                // The listener is attached right after show(), before any item can be tapped.
                popupMenu.setOnMenuItemClickListener(object :
                    PopupMenu.OnMenuItemClickListener {

                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        when (item.itemId) {
                            0 -> languageChange(true)
                            1 -> languageChange(false)
                        }
                        return true
                    }
                })

            }
        })
    }

    /**
     * Stores the picked language unless it is already the stored one (anything but English,
     * including unset, counts as Myanmar). Only the preference and the label change; shown strings
     * stay the same until the screen is recreated.
     */
    fun languageChange(toEnglish: Boolean) {
        // Example: with English stored and toEnglish true, both sides are true, so it returns
        // early. With nothing stored and toEnglish false, both sides are false, so it also
        // returns.
        if ((Hawk.get<String>("selected_language", "") == resources.getString(R.string.selectedEnglishLanguage)) == toEnglish) return
        if (!toEnglish) {
            Hawk.put("selected_language", resources.getString(R.string.selectedMyanmarLanguage))
            findViewById<AppCompatImageView>(R.id.ivSelectedLanguage).setImageResource(R.mipmap.ic_myanmar_round)
            findViewById<TextView>(R.id.tvSelectedLanguage).text =
                    getString(R.string.language_myanmar)
        } else {
            Hawk.put("selected_language", resources.getString(R.string.selectedEnglishLanguage))
            findViewById<AppCompatImageView>(R.id.ivSelectedLanguage).setImageResource(R.mipmap.ic_uk_round)
            findViewById<TextView>(R.id.tvSelectedLanguage).text =
                    getString(R.string.language_english)
        }
    }

    /**
     * Fields are checked in order and only the first empty one gets an error. If both are empty,
     * only the name field is marked. A field holding only spaces is not empty here.
     */
    private fun checkIsValid(): Boolean {
        if (findViewById<EditText>(R.id.etName).text.isEmpty()) {
            findViewById<EditText>(R.id.etName).error =
                getString(R.string.is_required_formatted, findViewById<EditText>(R.id.etName).hint)
            return false
        }

        if (findViewById<EditText>(R.id.etPassword).text.isEmpty()) {
            findViewById<EditText>(R.id.etPassword).error = getString(
                R.string.is_required_formatted,
                findViewById<EditText>(R.id.etPassword).hint
            )
            return false
        }

        return true
    }

    private fun callLogin() {
        // The map is copied into a JSONObject, so the body is one JSON object with these six
        // fields, including an empty scope.
        val bodyParams = mutableMapOf<String, Any>()
        bodyParams["username"] = findViewById<EditText>(R.id.etName).text.toString()
        bodyParams["password"] = findViewById<EditText>(R.id.etPassword).text.toString()
        bodyParams["grant_type"] = "password"
        bodyParams["client_id"] = "YOUR_CLIENT_ID"
        bodyParams["client_secret"] = "YOUR_CLIENT_SECRET"
        bodyParams["scope"] = ""

        val jsonObject = JSONObject()
        for ((key, value) in bodyParams) {
            jsonObject.put(key, value)
        }

        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            jsonObject.toString()
        )

        // The three header maps are merged in this order, so a key in a later map overwrites the
        // same key in an earlier one.
        compositeDisposable.add(myApiService.callLogin(
            mutableMapOf<String, String>().apply {
                putAll(acceptH)
                putAll(contentTypeH)
                putAll(xAppLocaleH)
            },
            body
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { _ ->
                loadingDialog?.dismiss()
                // doOnSubscribe is downstream of subscribeOn, so it runs on the subscribing
                // thread, the main thread here, which lets it create the dialog.
                loadingDialog = MyDialogUty.showLoadingDialog(this@LoginActivity)
            }
            .doFinally {
                // Runs after success, error or disposal, so the loading dialog closes on every
                // outcome.
                loadingDialog?.dismiss()
            }
            .subscribe(
                { data ->
                    Hawk.put("SVYt2wf3y9ETg6FN", data)
                    // The stored value replaces any earlier one. goMainActivity also finishes this
                    // screen.
                    goMainActivity()
                },
                {
                    // Starts as the throwable's own message. Only HTTP 422 and 401 responses with
                    // readable bodies replace it.
                    var errorMessage: String? = it.message
                    if (it is HttpException) {
                        if (it.response()?.code() == 422) {
                            // A 422 body's "error" text is shown; without one the generic message stays.
                            errorMessage = runCatching { JSONObject(it.response()?.errorBody()?.string()).getString("error") }.getOrDefault(errorMessage)

                        } else if (it.response()?.code() == 401) {
                            // The error body is parsed as JSON and then mapped by Gson to
                            // LoginErrorModel. Its error replaces the message, and its message is
                            // appended on a new line. Example: error "invalid_grant" and message
                            // "Bad password" give "invalid_grant\nBad password". If only a message
                            // is present, it is appended to the exception text.
                            runCatching { JSONObject(it.response()?.errorBody()?.string()) }.getOrNull()?.let { json ->
                                val loginError = GsonBuilder().create().fromJson(
                                    json.toString(),
                                    LoginErrorModel::class.java
                                )
                                loginError?.error?.let { error ->
                                    errorMessage = error
                                }
                                loginError?.message?.let { error ->
                                    errorMessage = "$errorMessage\n$error"
                                }
                            }
                        }
                    }
                    // No callback and an empty action, so closing this dialog leaves the form as
                    // it is for another try.
                    MyDialogUty.showInfoDialog(
                        this@LoginActivity, null, "", "Error", errorMessage.toString(), getString(
                            android.R.string.yes
                        )
                    )
                }
            )
        )
    }

    private fun callLoginRefresh() {
        // Falls back to an empty LoginModel when nothing is stored. Android's JSONObject.put with
        // a null value removes the key, so a null refresh token leaves that field out of the body.
        val authModel = Hawk.get<LoginModel>("SVYt2wf3y9ETg6FN", LoginModel())
        val bodyParams = mutableMapOf<String, Any?>()
        bodyParams["refresh_token"] = authModel.refreshToken
        bodyParams["grant_type"] = "refresh_token"
        bodyParams["client_id"] = "YOUR_CLIENT_ID"
        bodyParams["client_secret"] = "YOUR_CLIENT_SECRET"
        bodyParams["scope"] = ""

        val jsonObject = JSONObject()
        for ((key, value) in bodyParams) {
            jsonObject.put(key, value)
        }

        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            jsonObject.toString()
        )

        // The same login endpoint as callLogin. Only the body differs, with grant_type
        // refresh_token instead of password.
        compositeDisposable.add(myApiService.callLogin(
            mutableMapOf<String, String>().apply {
                putAll(acceptH)
                putAll(contentTypeH)
                putAll(xAppLocaleH)
            },
            body
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { _ ->
                loadingDialog?.dismiss()
                loadingDialog = MyDialogUty.showLoadingDialog(this@LoginActivity)
            }
            .doFinally {
                loadingDialog?.dismiss()
            }
            .subscribe(
                { data ->
                    Hawk.put("SVYt2wf3y9ETg6FN", data)
                    goMainActivity()
                },
                { error ->
                    var errorMessage: String? = error.message
                    if (error is HttpException) {
                        // Both 400 and 401 read the body's "message" field.
                        if (error.response()?.code() == 400) {
                            // A body that is not JSON or has no "message" keeps the exception's
                            // message.
                            errorMessage = runCatching { JSONObject(error.response()?.errorBody()?.string()).getString("message") }.getOrDefault(errorMessage)
                        } else if (error.response()?.code() == 401) {
                            errorMessage = runCatching { JSONObject(error.response()?.errorBody()?.string()).getString("message") }.getOrDefault(errorMessage)
                        }
                    }
                    // This activity is the callback: "Refresh Again" restarts the screen and
                    // "Logout" calls callLogout, both routed through myDialogCallback.
                    MyDialogUty.showSimpleDialog(
                        this@LoginActivity,
                        this@LoginActivity,
                        "9429G7hVxgpHSTR7",
                        "Refresh Token Error",
                        errorMessage.toString(),
                        "Refresh Again",
                        "Logout"
                    )

                }
            )
        )
    }

    private fun goMainActivity() {
        // Finishing removes the login screen from the back stack, so Back from MainActivity does
        // not return here.
        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
        finish()
    }

    /**
     * A status other than SUCCESS returns false. When that status is user-resolvable, Google's
     * dialog is also shown first, with request code 2404.
     */
    private fun isGooglePlayServicesAvailable(activity: Activity): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show()
            }
            return false
        }
        return true
    }

    /**
     * Actions other than the two below are ignored. For the offline action, only OK acts, and
     * cancelling leaves the hidden form in place.
     */
    override fun myDialogCallback(action: String, pressOk: Boolean, requireData: String?) {
        when (action) {
            "jq6YCnZ7tcE5XwKy" -> {
                if (pressOk) {
                    // finish followed by startActivity with the same intent recreates the screen,
                    // so onCreate runs the stored-login check again.
                    finish()
                    startActivity(intent)
                }
            }

            "9429G7hVxgpHSTR7" -> {
                if (pressOk) {
                    finish()
                    startActivity(intent)
                } else {
                    // The negative button of the refresh error dialog logs out.
                    callLogout()
                }
            }

        }
    }

    private fun callLogout() {
        // The authorization header is added only when isGuest() is false. No loading dialog is
        // shown for this call.
        compositeDisposable.add(myApiService.callLogout(
            mutableMapOf<String, String>().apply {
                if (!isGuest()) {
                    putAll(authorizationH)
                }
                putAll(xAppLocaleH)
            }
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { data ->
                    MyApp.showToast(data.message)
                    // Success and failure both end in goLogin, so the local login is removed
                    // whatever the server answers.
                    goLogin()
                },
                {
                    goLogin()
                }
            )
        )
    }

    private fun goLogin() {
        // The key is deleted before the new LoginActivity starts, so that instance shows the form
        // instead of refreshing again.
        Hawk.delete("SVYt2wf3y9ETg6FN")
        startActivity(Intent(this@LoginActivity, LoginActivity::class.java))
        finish()
    }

    private fun setupSelectedLanguage() {
        // Uses the same test as languageChange: only the stored English value shows English, and
        // anything else, including unset, shows Myanmar.
        if (Hawk.get<String>("selected_language", "") == resources.getString(R.string.selectedEnglishLanguage)) {
            findViewById<AppCompatImageView>(R.id.ivSelectedLanguage).setImageResource(R.mipmap.ic_uk_round)
            findViewById<TextView>(R.id.tvSelectedLanguage).text =
                    getString(R.string.language_english)
        } else {
            findViewById<AppCompatImageView>(R.id.ivSelectedLanguage).setImageResource(R.mipmap.ic_myanmar_round)
            findViewById<TextView>(R.id.tvSelectedLanguage).text =
                    getString(R.string.language_myanmar)
        }
    }

    private fun isOnline(): Boolean {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no active network, which counts as offline.
        val networkInfo = connMgr.activeNetworkInfo
        return (networkInfo != null && networkInfo.isConnected)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            188 -> {
                // Only RESULT_OK from the info screen calls onBackPressed here. Any other result
                // leaves the login screen as built.
                if (resultCode == RESULT_OK) {
                    onBackPressed()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every pending request so their callbacks do not run against a destroyed
        // activity.
        compositeDisposable.clear()
    }
}

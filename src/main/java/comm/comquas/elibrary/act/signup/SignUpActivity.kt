/*
 * Runs the sign-up screen. On creation it starts three lookup calls at once (user types,
 * notification channels, education colleges), and each result builds its own part of the form: a
 * spinner or a chip group. Chip listeners and the year dialog keep the selection lists current,
 * and callRegister reads those lists when it builds the JSON body. A photo picked from the camera
 * or gallery is compressed and stored as a Base64 string for that body. After a successful
 * register the verification screen opens, and this screen closes when that screen returns OK. All
 * calls share one loadingDialog field and one CompositeDisposable, which is cleared in onDestroy.
 */
package comm.comquas.elibrary.act.signup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.FileProvider
import com.google.android.material.chip.Chip
import com.google.gson.GsonBuilder
import com.orhanobut.hawk.Hawk
import com.squareup.picasso.Picasso
import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.EducationCollegeModel
import comm.comquas.elibrary.model.NotificationChannelModel
import comm.comquas.elibrary.model.RegisterErrorModel
import comm.comquas.elibrary.model.SubjectListModel
import comm.comquas.elibrary.model.UserTypeModel
import comm.comquas.elibrary.uty.MyImageFilePath
import comm.comquas.elibrary.uty.MyLocaleHelper
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener
import id.zelory.compressor.Compressor
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_sign_up.*
import me.myatminsoe.mdetect.MDetect
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

/**
 * Implements MyDialogCallback<String> so that the photo-source picker opened in setupViewClick
 * reports the user's choice back through myDialogCallback.
 */
class SignUpActivity : MyBaseActivity(), MyDialogUty.MyDialogCallback<String> {

    /**
     * Created in onCreate before any call is started, because every call adds its subscription
     * here; onDestroy clears them all.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Built on first use, which is the first lookup call in onCreate.
     */
    private val myApiService: ApiService by lazy { ProvideRetrofit.create(this) }
    /**
     * callRegister reads this list at spinner position minus one, so the spinner's first item must
     * have no entry here. Internal visibility lets other classes in the module read and set it.
     */
    internal var userTypeList = ArrayList<UserTypeModel>()
    /**
     * Absolute path of the camera target file or of the picked gallery image; onActivityResult
     * loads the preview and the compressed copy from it.
     */
    private var mCurrentPhotoPath: String? = null
    /**
     * Compressed copy written to the external cache directory; its path string is what
     * convertToBase64 reads.
     */
    private var compressedImage1: File? = null
    /**
     * Replaced on each successful channel fetch and sorted by title. Its order must match
     * chipNotificationChannelList, because the chip listener pairs chips and models by index.
     */
    private var notificationChannelList = ArrayList<NotificationChannelModel>()
    /**
     * Ids of the checked channel chips, rebuilt from notificationChannelList on every check
     * change; checkIsValid requires it to be non-empty.
     */
    private var selectedNotificationChannelList = ArrayList<String>()
    private var loadingDialog: AppCompatDialog? = null
    /**
     * Chips in the same order as notificationChannelList.
     */
    private var chipNotificationChannelList: ArrayList<Chip>? = null
    /**
     * Only appended to; the spinner built from it has a placeholder at position 0, so spinner
     * position p maps to index p - 1.
     */
    private var educationCollegeList = ArrayList<EducationCollegeModel>()
    /**
     * Stays null until the college list loads; checkIsValid skips the college check while it is
     * null.
     */
    private var spinnerEducationCollege: Spinner? = null
    internal var spinnerUserType: Spinner? = null
    /**
     * Subjects in chip order; each model's isSelected flag is the source from which
     * selectedSubjectList is rebuilt.
     */
    private var subjectListModel = ArrayList<SubjectListModel>()
    private var chipSubjectList: ArrayList<Chip>? = null
    /**
     * Ids of the checked subjects, in subject order rather than click order.
     */
    internal var selectedSubjectList = ArrayList<Int>()
    /**
     * JPEG of the compressed photo encoded with Base64.DEFAULT, which contains line breaks;
     * callRegister strips them before sending.
     */
    private var base64PhotoString: String? = null
    /**
     * Shared by the live password watcher and checkIsValid, so both enforce the same minimum.
     */
    private val minPasswordLength = 6
    /**
     * Request code for the gallery pick; the camera uses 199 and the verification screen uses 188.
     */
    private val galleryRequestCode = 324
    /**
     * Positions into suitableYearHashMap's entries, not its keys. For example, checking "Year 2"
     * and "Year 4" stores 1 and 3.
     */
    private val ecYearSelected = ArrayList<Int>()
    /**
     * Insertion order is kept. callRegister turns a stored position back into its key and sends it
     * as an int, so position 1 becomes key "2", which is sent as 2.
     */
    private val suitableYearHashMap = linkedMapOf(
        "1" to "Year 1",
        "2" to "Year 2",
        "3" to "Year 3",
        "4" to "Year 4"
    )

    /**
     * The layout must be set before the toolbar and listeners touch the synthetic views. The
     * lookup results can arrive in any order, and each one fills only its own container.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        compositeDisposable = CompositeDisposable()

        setupToolbar()

        callUserTypes()
        callNotificationChannel()
        callEducationCollege()

        setupViewClick()

        setupForEducationCollege()
    }

    /**
     * TYPE_NULL keeps the soft keyboard from opening on this field. On finger release the year
     * dialog opens instead, and returning true consumes the release so that no other touch
     * handling runs.
     */
    private fun setupForEducationCollege() {
        etSuitableYear.inputType = InputType.TYPE_NULL
        etSuitableYear.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    // The callback is null and the action is empty; the chosen years are written
                    // straight into etSuitableYear by the dialog's positive button.
                    showMultiSelectDialog(
                        this,
                        null,
                        "",
                        suitableYearHashMap,
                        title = getString(R.string.upload_resource_suitable_year_hint)
                    )
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Builds parallel key and label lists from the map in its iteration order, so index i ties a
     * key to its label. Each toggle is applied to ecYearSelected immediately as a position. The
     * dialog cannot be cancelled, so it only closes through the positive button, and toggles are
     * not rolled back.
     */
    private fun showMultiSelectDialog(
        activity: Activity,
        myDialogCallback: MyDialogUty.MyDialogCallback<String>?,
        action: String,
        dataHashMap: LinkedHashMap<String, String>,
        positiveText: String = "Ok",
        title: String? = null,
    ) {
        val keyValue = arrayListOf<String>()
        val showValue = arrayListOf<CharSequence>()

        val ecYearSelectedKeyValue = arrayListOf<String>()
        val ecYearSelectedShowValue = arrayListOf<String>()

        // The loop index of this iteration is the position stored in ecYearSelected, so the map
        // order must not change between openings.
        for (ch in dataHashMap) {
            keyValue.add(ch.key)
            showValue.add(ch.value)
        }

        // checkedItems is indexed by position, so every entry of ecYearSelected must be below
        // dataHashMap.size. Checking positions that were picked before keeps earlier selections
        // visible when the dialog reopens.
        val checkedItems = BooleanArray(dataHashMap.size)
        ecYearSelected.sort()
        for (s in ecYearSelected) checkedItems[s] = true


        AlertDialog.Builder(activity)
            .setTitle(title)
            .setCancelable(false)
            .setMultiChoiceItems(
                showValue.toTypedArray(),
                checkedItems)
            { _, i, b ->
                if (b) {
                    ecYearSelectedKeyValue.add(keyValue[i])
                    ecYearSelectedShowValue.add(showValue[i].toString())

                    ecYearSelected.add(i)
                }
                else {
                    ecYearSelectedKeyValue.remove(keyValue[i])
                    ecYearSelectedShowValue.remove(showValue[i].toString())

                    // On a list of Int this removes the element equal to i, not the item at index
                    // i, which drops exactly the unchecked position.
                    ecYearSelected.remove(i)
                }
            }
            .setPositiveButton(
                positiveText
            ) { dialogInterface, i ->
                ecYearSelected.sort()

                val temp = ArrayList<String>()
                for (x in ecYearSelected) {
                    // Labels are read from suitableYearHashMap by position, the same map that
                    // callRegister uses to turn positions into keys.
                    val tempMap = suitableYearHashMap.values.toTypedArray()
                    temp.add(tempMap[x])
                }

                etSuitableYear.setText(temp.joinToString(","))
            }
            .show()
    }

    /**
     * Called from the subject chip listener, so tapping a chip takes focus away from every text
     * field.
     */
    private fun removeAllEditTextFocus() {
        etName.clearFocus()
        etUserName.clearFocus()
        etEmail.clearFocus()
        etPassword.clearFocus()
        etConfirmPassword.clearFocus()
        etPhoneNumber.clearFocus()
    }

    /**
     * The watchers mirror the checks in checkIsValid, so an error appears while the user types and
     * clears as soon as the text passes. The photo and submit buttons are also wired here.
     */
    private fun setupViewClick() {
        addTextChangedListener(etName) {
            etName.error = if (it.isNotEmpty() == true) null else getString(
                R.string.is_required_formatted,
                etName.hint
            )
        }
        addTextChangedListener(etUserName) {
            etUserName.error = if (it.isNotEmpty() == true) null else getString(
                R.string.is_required_formatted,
                etUserName.hint
            )
        }
        // A non-empty email gets a format check; an empty one gets the required message instead.
        addTextChangedListener(etEmail) {
            if (it.isNotEmpty() == true) etEmail.error = if (it.isValidEmail() == true) null else
                getString(R.string.is_valid_formatted, etEmail.hint.toString().toLowerCase())
            else
                etEmail.error =
                    getString(R.string.is_required_formatted, etEmail.hint)
        }
        addTextChangedListener(etPassword) {
            etPassword.error =
                if (it.length >= minPasswordLength) null else getString(
                    R.string.min_length_of_password,
                    minPasswordLength.toString()
                )
        }
        // Runs only when the confirmation field changes; checkIsValid compares both fields again
        // at submit time.
        addTextChangedListener(etConfirmPassword) {
            etConfirmPassword.error =
                if (etPassword.text.toString() == it) null else "password not match"
        }
        addTextChangedListener(etPhoneNumber) {
            etPhoneNumber.error = if (it.isNotEmpty() == true) null else getString(
                R.string.is_required_formatted,
                etPhoneNumber.hint
            )
        }

        // Opens a single-choice picker with an empty action and this activity as callback. The
        // values "pick" and "take" are the strings that myDialogCallback switches on.
        llPhoto.setSafeOnClickListener {
            MyDialogUty.showSingleChoiceDialog(
                this,
                "Image Selector",
                "",
                dataMap = LinkedHashMap<String, String>().apply {
                    this["Choose From Gallery"] = "pick"
                    this["Take From Camera"] = "take"
                },
                this
            )
        }

        // Registration is sent only after every field passes checkIsValid.
        btnSignIn.setSafeOnClickListener {
            if (checkIsValid()) {
                callRegister()
            }
        }

        Handler().postDelayed({
        }, 2000)
    }

    /**
     * Checks run in form order and stop at the first failure, setting an error on that one field
     * only. Returns true only when every check passes. The spinner checks are skipped while their
     * spinner has not been built.
     */
    private fun checkIsValid(): Boolean {
        if (etName.text.isEmpty()) {
            etName.error = getString(R.string.is_required_formatted, etName.hint)
            return false
        }
        if (etUserName.text.isEmpty()) {
            etUserName.error = getString(R.string.is_required_formatted, etUserName.hint)
            return false
        }
        if (etEmail.text.isEmpty()) {
            etEmail.error = getString(R.string.is_required_formatted, etEmail.hint)
            return false
        }
        if (!etEmail.text.toString().isValidEmail()) {
            etEmail.error = getString(
                R.string.is_valid_formatted,
                etEmail.hint.toString().toLowerCase()
            )
            return false
        }
        if (spinnerUserType != null) {
            // Position 0 is the placeholder item. Setting an empty error on the visible item's
            // TextView marks the spinner without any message text.
            if (spinnerUserType?.selectedItemPosition == 0) {
                val errorTextView = spinnerUserType?.selectedView as TextView
                errorTextView.error = ""
                return false
            }
        }
        if (etPassword.text.isEmpty()) {
            etPassword.error = getString(R.string.is_required_formatted, etPassword.hint)
            return false
        }
        if (etPassword.text.length < minPasswordLength) {
            etPassword.error =
                getString(R.string.min_length_of_password, minPasswordLength.toString())
            return false
        }
        if (etConfirmPassword.text.isEmpty()) {
            etConfirmPassword.error =
                getString(R.string.is_required_formatted, etConfirmPassword.hint)
            return false
        }
        if (etPassword.text.toString() != etConfirmPassword.text.toString()) {
            etConfirmPassword.error = "password not match"
            return false
        }
        if (etPhoneNumber.text.isEmpty()) {
            etPhoneNumber.error = getString(R.string.is_required_formatted, etPhoneNumber.hint)
            return false
        }
        // Once the channels load, the email chip is checked automatically, which puts "email" in
        // this list, so this check normally passes.
        if (selectedNotificationChannelList.size == 0) {
            MyApp.showToast("Please select Notification Channel.")
            return false
        }
        if (spinnerEducationCollege != null) {
            if (spinnerEducationCollege?.selectedItemPosition == 0) {
                val errorTextView = spinnerEducationCollege?.selectedView as TextView
                errorTextView.error = ""
                return false
            }
        }

        return true
    }

    /**
     * Linear scan that returns the first key, in iteration order, whose value equals the given
     * one, or null when no value matches.
     */
    private fun getKeyFromValue(hm: Map<*, *>, value: Any): Any? {
        for (o in hm.keys) {
            if (hm[o] == value) {
                return o
            }
        }
        return null
    }

    /**
     * The title is cleared, and the navigation arrow acts like the back button.
     */
    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Runs before onCreate, so the locale is chosen before any resource is read. A stored language
     * equal to the English marker string wraps with ""; otherwise MDetect.isUnicode() selects
     * between "my" and "za".
     */
    override fun attachBaseContext(newBase: Context) {
        if (Hawk.get("selected_language", "") == newBase.getString(R.string.selectedEnglishLanguage))
            super.attachBaseContext(MyLocaleHelper.wrap(newBase, ""))
        else
            if (MDetect.isUnicode())
                super.attachBaseContext(MyLocaleHelper.wrap(newBase, "my"))
            else
                super.attachBaseContext(MyLocaleHelper.wrap(newBase, "za"))
    }

    /**
     * Builds the register JSON from the fields and the selection state, posts it with the shared
     * headers, and then either opens verification or shows the collected server errors. Editable
     * values serialize through their toString, so each field goes out as a JSON string.
     */
    private fun callRegister() {
        val requestBody = JSONObject().apply {
            put("name", etName.text)
            put("username", etUserName.text)
            put("email", etEmail.text)
            put("password", etPassword.text)
            put("password_confirmation", etConfirmPassword.text)
            put("mobile_no", etPhoneNumber.text)

            // Sent whenever channels were loaded; checkIsValid has already ensured that at least
            // one id is selected.
            if (notificationChannelList.size != 0) {
                put("notification_channel", JSONArray().apply {
                    for (x in selectedNotificationChannelList) {
                        put(x)
                    }
                })
            }
            if (userTypeList.size != 0) {
                // Minus one skips the placeholder. For example, spinner position 2 sends
                // userTypeList[1].id; checkIsValid has already rejected position 0.
                put("user_type", userTypeList[spinnerUserType?.selectedItemPosition!! - 1].id)
            }
            // Same placeholder offset as user types: college spinner position p sends
            // educationCollegeList[p - 1].id.
            if (educationCollegeList.size != 0) {
                put(
                    "ec_college",
                    educationCollegeList[spinnerEducationCollege?.selectedItemPosition!! - 1].id
                )
            }
            if (ecYearSelected.isNotEmpty()) {
                // Positions are mapped back to keys and then to ints. For example, ecYearSelected
                // [0, 2] gives keys "1" and "3", sent as [1, 3].
                putOpt("suitable_for_ec_year", JSONArray().apply {
                    for (x in ecYearSelected) {
                        val tempMap = suitableYearHashMap.keys.toTypedArray()
                        put(tempMap[x].toInt())
                    }
                })
            }
            if (selectedSubjectList.isNotEmpty()) {
                put("subjects", JSONArray().apply {
                    for (x in selectedSubjectList) {
                        put(x)
                    }
                })
            }
            if (base64PhotoString.toString().isNotEmpty()) {
                // Base64.DEFAULT wraps lines, so the newlines are removed to send one continuous
                // string.
                put("profile_image_in_baseb4", base64PhotoString?.replace("\n", ""))
            }
        }.toString()

        val requestBodyPost = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            requestBody
        )

        // A linked map keeps insertion order; a later header map overwrites any earlier entry with
        // the same key. Authorization is only added for non-guest sessions.
        val hashMap = linkedMapOf<String, String>()
        hashMap.putAll(acceptH)
        hashMap.putAll(contentTypeH)
        if (!isGuest) hashMap.putAll(authorizationH)
        hashMap.putAll(xAppLocaleH)

        // The request runs on the IO scheduler and results are delivered on the main thread, where
        // the views and dialogs are touched.
        compositeDisposable.add(
            myApiService.callRegister(hashMap, requestBodyPost)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Any dialog still shown by another call is dismissed first, so only the one
                    // held in loadingDialog stays visible.
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally {
                    loadingDialog?.dismiss()
                }
                .subscribe({ response ->
                    MyApp.showToast(response.message.toString())

                    // Request code 188 is handled in onActivityResult, which closes this screen
                    // when verification returns RESULT_OK.
                    startActivityForResult(
                        Intent(
                            this,
                            RegisterVerificationActivity::class.java
                        )
                            .putExtra("phone", etPhoneNumber.text.toString())
                            .putExtra("email", etEmail.text.toString()),
                        188
                    )
                }, {
                    // Starts from the exception's message. For a 422 the per-field errors are
                    // parsed, and the first message of each field is appended on its own line. For
                    // example, message "M" plus an email error "E" becomes "M\nE".
                    var errorLogMessage = it.message
                    if (it is HttpException) {
                        val e = it
                        if (e.response()?.code() == 422) {
                            val errorBody1 = e.response()?.errorBody()
                            val json1 = runCatching { JSONObject(errorBody1?.string()) }.getOrDefault(JSONObject().put("message", errorLogMessage))
                            val registerError: RegisterErrorModel? =
                                GsonBuilder().create().fromJson(
                                    json1.toString(),
                                    RegisterErrorModel::class.java
                                )
                            if (registerError?.message != null) {
                                errorLogMessage = registerError.message
                            }
                            if (registerError?.errors?.name?.isNotEmpty() == true) {
                                errorLogMessage = "$errorLogMessage\n${registerError.errors?.name?.get(0).toString()}"
                            }
                            if (registerError?.errors?.username?.isNotEmpty() == true) {
                                errorLogMessage = "$errorLogMessage\n${registerError.errors?.username?.get(0).toString()}"
                            }
                            if (registerError?.errors?.email?.isNotEmpty() == true) {
                                errorLogMessage = "$errorLogMessage\n${registerError.errors?.email?.get(0).toString()}"
                            }
                            if (registerError?.errors?.mobileNo?.isNotEmpty() == true) {
                                errorLogMessage = "$errorLogMessage\n${registerError.errors?.mobileNo?.get(0).toString()}"
                            }
                            if (registerError?.errors?.password?.isNotEmpty() == true) {
                                errorLogMessage = "$errorLogMessage\n${registerError.errors?.password?.get(0).toString()}"
                            }
                            if (registerError?.errors?.notificationChannel?.isNotEmpty() == true) {
                                errorLogMessage = "$errorLogMessage\n${registerError.errors?.notificationChannel?.get(0).toString()}"
                            }
                        }
                    }
                    MyDialogUty.showInfoDialog(
                        this, null,
                        "",
                        "Error", errorLogMessage.toString(),
                        getString(android.R.string.yes)
                    )
                })
        )
    }

    /**
     * Walks nested objects one key per call: each step descends into the object under the current
     * key, and the last key returns its value as a string. For example, keys ["errors","email"] on
     * {"errors":{"email":"x"}} returns "x". A missing key makes getJSONObject throw JSONException,
     * and an empty array throws an index exception.
     */
    fun getValueFromJsonObjectGivenKeys(jsonObject: JSONObject, keys: Array<String>): String {
        val currentKey = keys[0]
        if (keys.size == 1 && jsonObject.has(currentKey)) {
            return jsonObject.getString(currentKey)
        }
        jsonObject.has(currentKey)
        val nestedJsonObjectVal = jsonObject.getJSONObject(currentKey)
        val remainingKeys = keys.copyOfRange(1, keys.size)
        return getValueFromJsonObjectGivenKeys(nestedJsonObjectVal, remainingKeys)
    }

    /**
     * Sends only the authorization and locale headers. Success is handed to OnUserTypesLoaded with
     * this activity; failures are reported in a dialog.
     */
    private fun callUserTypes() {
        val hashMap = linkedMapOf<String, String>()
        if (!isGuest) hashMap.putAll(authorizationH)
        hashMap.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callUserTypes(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally {
                    loadingDialog?.dismiss()
                }
                .subscribe(OnUserTypesLoaded(this), {
                    var errorLogMessage = it.message
                    if (it is HttpException) {
                        val e = it
                        if (e.response()?.code() == 422) {
                            val errorBody = e.response()?.errorBody()
                            // The 422 bodies of these lookup calls carry a single "error" string,
                            // unlike the per-field errors of the register call; without it the
                            // exception's message stays.
                            errorLogMessage = runCatching { JSONObject(errorBody?.string()).getString("error") }.getOrDefault(errorLogMessage)
                        }
                    }
                    MyDialogUty.showInfoDialog(
                        this, null,
                        "",
                        "Error", errorLogMessage.toString(),
                        getString(android.R.string.yes)
                    )
                })
        )
    }

    /**
     * Same header and error pattern as callUserTypes. On success the channels are copied and
     * sorted by title before the chips are built.
     */
    private fun callNotificationChannel() {
        val hashMap = linkedMapOf<String, String>()
        if (!isGuest) hashMap.putAll(authorizationH)
        hashMap.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callNotificationChannel(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally {
                    loadingDialog?.dismiss()
                }
                .subscribe({
                    notificationChannelList = arrayListOf<NotificationChannelModel>().apply {
                        addAll(it)
                    }
                    // The sort must come before addNotificationChannel, because chips are created
                    // in list order and later matched back to models by index.
                    notificationChannelList.sortBy { it.title }

                    addNotificationChannel()
                }, {
                    var errorLogMessage = it.message
                    if (it is HttpException) {
                        val e = it
                        if (e.response()?.code() == 422) {
                            val errorBody = e.response()?.errorBody()
                            errorLogMessage = runCatching { JSONObject(errorBody?.string()).getString("error") }.getOrDefault(errorLogMessage)
                        }
                    }
                    MyDialogUty.showInfoDialog(
                        this, null, "",
                        "Error", errorLogMessage.toString(),
                        getString(android.R.string.yes)
                    )
                })
        )
    }

    /**
     * On success the colleges are appended and a spinner is built whose first item is a
     * placeholder label, which keeps spinner positions one ahead of list indexes.
     */
    private fun callEducationCollege() {
        val hashMap = linkedMapOf<String, String>()
        if (!isGuest) hashMap.putAll(authorizationH)
        hashMap.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callEducationCollege(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally {
                    loadingDialog?.dismiss()
                }
                .subscribe({
                    educationCollegeList.addAll(it)

                    val tempSpinnerList = arrayListOf(
                        "Education College"
                    ).apply {
                        for (x in educationCollegeList) this.add(
                            x.title.toString()
                        )
                    }
                    spinnerEducationCollege =
                        MyDynamicUty.createSpinner(
                            this,
                            MyDynamicUty.llLayoutParamsMatchWarp(),
                            tempSpinnerList,
                            0,
                            null,
                            R.color.primary_text,
                            0,
                            0F,
                            0F,
                            resources.getDimension(R.dimen.myDefaultPadding16),
                            0F, 0F, 0F, 0F, 0F, 0F,
                            false
                        )

                    // The spinner is added only after it is assigned, so checkIsValid and
                    // callRegister see null until this point.
                    llEductionCollege.addView(spinnerEducationCollege)
                }, {
                    var errorLogMessage = it.message
                    if (it is HttpException) {
                        val e = it
                        if (e.response()?.code() == 422) {
                            val errorBody = e.response()?.errorBody()
                            errorLogMessage = runCatching { JSONObject(errorBody?.string()).getString("error") }.getOrDefault(errorLogMessage)
                        }
                    }
                    MyDialogUty.showInfoDialog(
                        this, null,
                        "",
                        "Error", errorLogMessage.toString(),
                        getString(android.R.string.yes)
                    )
                })
        )
    }

    /**
     * Same pattern as the other lookups; success replaces the subject chips through addSubject.
     */
    internal fun callSubjectList() {
        val hashMap = linkedMapOf<String, String>()
        if (!isGuest) hashMap.putAll(authorizationH)
        hashMap.putAll(xAppLocaleH)
        compositeDisposable.add(
            myApiService.callSubjectList(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally {
                    loadingDialog?.dismiss()
                }
                .subscribe({
                    addSubject(it)
                }, {
                    var errorLogMessage = it.message
                    if (it is HttpException) {
                        val e = it
                        if (e.response()?.code() == 422) {
                            val errorBody = e.response()?.errorBody()
                            errorLogMessage = runCatching { JSONObject(errorBody?.string()).getString("error") }.getOrDefault(errorLogMessage)
                        }
                    }
                    MyDialogUty.showInfoDialog(
                        this, null,
                        "",
                        "Error", errorLogMessage.toString(),
                        getString(android.R.string.yes)
                    )
                })
        )
    }

    /**
     * Clears the old chips and copies the new list. It shows the subject title when there is at
     * least one subject, but never hides it here. Each chip listener flips the matching model's
     * flag and rebuilds selectedSubjectList.
     */
    private fun addSubject(subjectList: ArrayList<SubjectListModel>) {
        cgSubject.removeAllViews()

        subjectListModel = arrayListOf<SubjectListModel>().apply {
            addAll(subjectList)
        }
        chipSubjectList = arrayListOf()

        if (subjectListModel.isNotEmpty()) {
            tvSubject.visibility = View.VISIBLE
        }
        val onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            removeAllEditTextFocus()

            // Chips and models are matched by view id, so each chip needs a distinct id for the
            // right model to be updated.
            chipSubjectList?.forEachIndexed { index, mChip ->
                if (mChip.id == buttonView.id) {
                    subjectListModel[index].isSelected = isChecked
                }
            }

            // Rebuilt from scratch on every change, so the ids follow subject order and a
            // deselected subject disappears.
            selectedSubjectList = ArrayList()
            for (x in subjectListModel) {
                if (x.isSelected) x.id?.let { selectedSubjectList.add(it) }
            }
        }

        for (x in subjectListModel) {
            val mChip = LayoutInflater.from(this)
                .inflate(R.layout.my_chip, null) as Chip
            mChip.text = MyApp.displayMyanmarFont(x.title)
            cgSubject.addView(mChip)
            chipSubjectList?.add(mChip)
            mChip.setOnCheckedChangeListener(onCheckedChangeListener)
        }
    }

    /**
     * Runs only when some app can handle the capture intent. The target file is created first, and
     * the camera writes into it through a FileProvider URI; the authority must match the provider
     * the app declares. The result comes back under request code 199.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            //Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (e: IOException) {
                MyApp.showToast(e.message.toString())
            }
            // Continue only if the file was successfully created
            if (photoFile != null) {
                val photoURI = FileProvider.getUriForFile(this, "comm.comquas.elibrary.fileprovider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, 199)
            }
        }
    }

    /**
     * The timestamped prefix gets random digits added by createTempFile. The file goes in the
     * app's external Pictures directory, or in the default temp directory when that is null.
     */
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir      /* directory */
        )

        // Must be set before galleryAddPic, which reads this path.
        mCurrentPhotoPath = image.absolutePath
        galleryAddPic()
        return image
    }

    /**
     * Broadcasts a media scan request for the file at mCurrentPhotoPath.
     */
    private fun galleryAddPic() {
        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).also { mediaScanIntent ->
            val f = File(mCurrentPhotoPath)
            mediaScanIntent.data = Uri.fromFile(f)
            sendBroadcast(mediaScanIntent)
        }
    }

    /**
     * Handles three request codes: 199 (camera), 188 (verification) and galleryRequestCode.
     * Results that are not RESULT_OK are ignored. Both photo paths show the original in ivPhoto,
     * write a compressed copy bounded by 640 by 480 at quality 75 to the cache, and encode that
     * copy.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 199) {
            if (resultCode == RESULT_OK) {
                Picasso.get()
                    .load(File(mCurrentPhotoPath))
                    .into(ivPhoto)

                compressedImage1 = Compressor(this)
                    .setMaxWidth(640)
                    .setMaxHeight(480)
                    .setQuality(75)
                    .setDestinationDirectoryPath(externalCacheDir?.absolutePath)
                    .compressToFile(File(mCurrentPhotoPath))
                // A File's toString is its path, which is what convertToBase64 expects.
                base64PhotoString = convertToBase64(
                    compressedImage1.toString()
                )
            }
        } else if (requestCode == 188) {
            if (resultCode == RESULT_OK) {
                onBackPressed()
            }
        } else if (requestCode == galleryRequestCode) {
            if (resultCode == RESULT_OK) {
                val uri: Uri? = data?.data
                // The picked content URI is turned into the file path returned by
                // MyImageFilePath.getPath, so the camera and gallery branches then share the same
                // steps.
                mCurrentPhotoPath = File(
                    MyImageFilePath.getPath(
                        this.applicationContext,
                        uri
                    )
                ).absolutePath

                Picasso.get()
                    .load(File(mCurrentPhotoPath))
                    .into(ivPhoto)

                compressedImage1 = Compressor(this)
                    .setMaxWidth(640)
                    .setMaxHeight(480)
                    .setQuality(75)
                    .setDestinationDirectoryPath(externalCacheDir?.absolutePath)
                    .compressToFile(File(mCurrentPhotoPath))
                base64PhotoString = convertToBase64(
                    compressedImage1.toString()
                )
            }
        }
    }

    /**
     * Writes the body text to a file in a "Notes" directory under the external storage root,
     * creating the directory if needed, then shows "Saved". An IOException is only printed.
     */
    private fun generateNoteOnSD(context: Context, sFileName: String, sBody: String) {
        try {
            val root = File(Environment.getExternalStorageDirectory(), "Notes")
            if (!root.exists()) {
                root.mkdirs()
            }
            val gpxfile = File(root, sFileName)
            val writer = FileWriter(gpxfile)
            writer.append(sBody)
            writer.flush()
            writer.close()
            Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * A member extension, so it can only be called inside this class. Empty text fails; other text
     * must fully match the platform's email pattern.
     */
    fun String.isValidEmail(): Boolean {
        return if (this.isEmpty()) false else Patterns.EMAIL_ADDRESS.matcher(this).matches()
    }

    /**
     * Wraps a lambda in a TextWatcher. Only onTextChanged forwards anything, passing the field's
     * whole current text rather than the changed span.
     */
    private fun addTextChangedListener(editText: EditText, testFunction: (String) -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                testFunction.invoke(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
    }

    /**
     * Reverse of convertToBase64: decodes the Base64 text to bytes and then to a Bitmap.
     */
    private fun decodeFromBase64ToBitmap(encodedImage: String): Bitmap {
        val decodedByteArray = Base64.decode(encodedImage, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.size)
    }

    /**
     * Decodes the whole image file, re-encodes it as JPEG at quality 100, and returns
     * Base64.DEFAULT text, which contains line breaks.
     */
    private fun convertToBase64(imagePath: String): String {
        val bm = BitmapFactory.decodeFile(imagePath)
        val baos = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos) // bm is the bitmap object
        val b = baos.toByteArray()
        return Base64.encodeToString(b, Base64.DEFAULT)
    }

    /**
     * Builds a string of the given length by drawing each character uniformly from
     * ALLOWED_CHARACTERS; a size of 0 returns "".
     */
    private fun getRandomString(sizeOfRandomString: Int): String {
        val random = Random()
        val sb = StringBuilder(sizeOfRandomString)
        for (i in 0 until sizeOfRandomString)
            sb.append(ALLOWED_CHARACTERS[random.nextInt(ALLOWED_CHARACTERS.length)])
        return sb.toString()
    }

    /**
     * Only the empty action, used by the photo-source picker, is handled, and only when Ok was
     * pressed with non-null data. "take" opens the camera and "pick" opens the gallery; any other
     * value does nothing.
     */
    override fun myDialogCallback(action: String, pressOk: Boolean, requireData: String?) {
        when(action) {
            "" -> {
                if (pressOk && requireData != null) {
                    when(requireData) {
                        "take" -> {
                            dispatchTakePictureIntent()
                        }
                        "pick" -> {
                            pickPhoto()
                        }
                    }
                }
            }
        }
    }

    /**
     * ACTION_GET_CONTENT restricted to images; the chosen URI returns under galleryRequestCode.
     */
    private fun pickPhoto() {
        val intent = Intent()
            .setType( "image/*" )
            .setAction( Intent.ACTION_GET_CONTENT )

        startActivityForResult(intent, galleryRequestCode)
    }

    /**
     * Resets the chip list and, only when channels exist, builds a chip group in list order. Its
     * listener updates models by index and rebuilds the selected ids. The title and group are
     * added to llNotificationChannel, and nothing is added when the list is empty.
     */
    private fun addNotificationChannel() {
        chipNotificationChannelList = arrayListOf()

        if (notificationChannelList.size != 0) {

            val chipGroup = MyDynamicUty.filterChipGroup(
                this,
                null,
                0F, 0F, 0F, 0F
            )

            val onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                chipNotificationChannelList?.forEachIndexed { index, mChip ->
                    if (mChip.id == buttonView.id) {
                        notificationChannelList[index].isSelected = isChecked
                    }
                }

                selectedNotificationChannelList = ArrayList()
                for (x in notificationChannelList) {
                    if (x.isSelected) {
                        x.id?.let { selectedNotificationChannelList.add(it) }
                    }
                }
            }

            for (x in notificationChannelList) {
                val mChip = LayoutInflater.from(this)
                    .inflate(R.layout.my_chip, null) as Chip
                mChip.text = x.title
                chipGroup?.addView(mChip)
                chipNotificationChannelList?.add(mChip)
                // A model already marked selected is checked before the listener is attached, so
                // this check does not yet update the selected ids.
                if (x.isSelected) mChip.isChecked = true
                mChip.setOnCheckedChangeListener(onCheckedChangeListener)

                // The email chip is checked after the listener is attached, which puts "email"
                // into selectedNotificationChannelList. Disabling the chip keeps it from being
                // unchecked.
                when (x.id) {
                    "email" -> {
                        mChip.isChecked = true
                        mChip.isEnabled = false
                    }
                }
            }

            // The title is added before the chip group so that it appears above the chips.
            llNotificationChannel?.addView(
                MyDynamicUty.createTextView(
                    this,
                    MyDynamicUty.llLayoutParamsMatchWarp(),
                    getString(R.string.title_notification_channel),
                    18F,
                    0,
                    true,
                    0F, 0F, 0F, 0F
                )
            )
            llNotificationChannel?.addView(chipGroup)
        }
    }

    /**
     * clear disposes every pending call so that no callback touches this destroyed screen; unlike
     * dispose, it leaves the container usable.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
    }

    companion object {
        /**
         * Lowercase letters and digits, 36 characters, used only by getRandomString.
         */
        private var ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm"
    }
}

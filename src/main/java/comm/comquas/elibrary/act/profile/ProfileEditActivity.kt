/*
 * Runs a profile edit screen for a signed-in member. onCreate sets up the toolbar and starts one
 * chained load of user types, then notification channels, then education colleges, building a
 * spinner or chip group from each. Only when that chain ends, on success or failure, does
 * setupViewClick attach the field checks and fill the form from the stored MeModel, so the
 * spinners exist before their positions are set. Save checks the fields, posts a JSON body, stores
 * the returned access token, fetches the profile again through callMe and finishes with RESULT_OK.
 * The chip, dialog and photo handlers write shared selection state (ecYearSelected,
 * selectedSubjectList, selectedNotificationChannelList, base64PhotoString), and callUpdateProfile
 * reads it when building the request.
 */
package comm.comquas.elibrary.act.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.gson.GsonBuilder
import com.orhanobut.hawk.Hawk
import com.squareup.picasso.Picasso

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.abcpay.uty.MyDialogUty.showDialogDefaultLoading
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.EducationCollegeModel
import comm.comquas.elibrary.model.LoginModel
import comm.comquas.elibrary.model.NotificationChannelModel
import comm.comquas.elibrary.model.RegisterErrorModel
import comm.comquas.elibrary.model.SubjectListModel
import comm.comquas.elibrary.model.UserTypeModel
import comm.comquas.elibrary.model.home.MeModel
import comm.comquas.elibrary.uty.MyImageFilePath
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

import de.hdodenhof.circleimageview.CircleImageView

import id.zelory.compressor.Compressor

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.HttpException

/**
 * Also implements MyDialogCallback<String>, so a dialog result with action "" and data "take" or
 * "pick" can start a camera capture or a gallery pick.
 */
class ProfileEditActivity : MyBaseActivity(), MyDialogUty.MyDialogCallback<String> {
    /**
     * Only one loading dialog is held at a time: each request dismisses the one stored here before
     * storing a new one, and doFinally dismisses it again.
     */
    private var loadingDialog: AppCompatDialog? = null
    /**
     * Created in onCreate before any request starts; every request subscription is added here so
     * onDestroy can clear them all at once.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Built on first use, passing this activity to ProvideRetrofit.create.
     */
    private val myApiService: ApiService by lazy { ProvideRetrofit.create(this) }

    //User Type
    private var userTypeList = arrayListOf<UserTypeModel>()
    /**
     * Created at runtime by setDataUserType and null until user types arrive. Position 0 holds a
     * placeholder, so position p maps to userTypeList[p - 1].
     */
    private var spinnerUserType: Spinner? = null
    /**
     * Set only by setupProfileData when the stored profile type is teacher_educator.
     */
    private var isTeacherEducator: Boolean = false
    private var isStudentTeacher: Boolean = false

    //Notification Channel
    private var notificationChannelList = arrayListOf<NotificationChannelModel>()
    /**
     * Holds the chips in the same order as notificationChannelList, so a chip's index here is its
     * channel's index there.
     */
    private var chipNotificationChannelList: ArrayList<Chip>? = null
    /**
     * Channel ids sent on save; rebuilt from the channels' isSelected flags after every chip
     * change.
     */
    private var selectedNotificationChannelList = arrayListOf<String>()

    //Education college
    private var educationCollegeList = arrayListOf<EducationCollegeModel>()
    /**
     * Uses the same placeholder-at-0 rule as spinnerUserType: position p maps to
     * educationCollegeList[p - 1].
     */
    private var spinnerEducationCollege: Spinner? = null

    //Subject
    private var subjectListModel = arrayListOf<SubjectListModel>()
    /**
     * Holds the subject chips in the same order as subjectListModel, so indexes match.
     */
    private var chipSubjectList: ArrayList<Chip>? = null
    /**
     * Subject ids sent as "subjects" on save. The user type listener empties it when any type
     * other than teaching staff is chosen.
     */
    private var selectedSubjectList = arrayListOf<Int>()

    //Photo
    private var compressedImage1: File? = null
    /**
     * Base64 text of the compressed photo, set in onActivityResult and sent by callUpdateProfile.
     */
    private var base64PhotoString: String? = null
    /**
     * Absolute path of the current photo: the camera's target file from createImageFile, or the
     * picked image's resolved path.
     */
    private var mCurrentPhotoPath: String? = null
    /**
     * Request code for the gallery picker, kept apart from 199 (camera) and 188 in
     * onActivityResult.
     */
    private val galleryRequestCode = 324

    //Suitable Year
    private val ecYearSelected = arrayListOf<Int>()
    /**
     * Keys are year numbers as strings. ecYearSelected, declared above, holds chosen year numbers,
     * and because this map keeps insertion order, keys and values at index n - 1 both belong to
     * year n. For example, year 3 gives key "3" and label "Year 3".
     */
    private val suitableYearHashMap: LinkedHashMap<String, String> = linkedMapOf(
        "1" to "Year 1",
        "2" to "Year 2",
        "3" to "Year 3",
        "4" to "Year 4"
    )

    /**
     * Only wires the toolbar, the data load and the year field here; the text fields get their
     * listeners and values later, from the callbacks of callRequireData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_edit)
        compositeDisposable = CompositeDisposable()

        setupToolbar()
        // Asynchronous; it returns at once, and setupViewClick runs from its result or error
        // callback.
        callRequireData()
        setupForEducationCollege()
    }

    private fun setupForEducationCollege() {
        // TYPE_NULL keeps the keyboard from editing the field, so its text comes only from the
        // year dialog.
        findViewById<EditText>(R.id.etSuitableYear).inputType = InputType.TYPE_NULL

        // Opens the dialog when the finger lifts; returning true consumes that event, and every
        // other event returns false so the view handles it as usual.
        findViewById<EditText>(R.id.etSuitableYear).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    // Passes no callback and an empty action; the dialog writes its result
                    // straight into the year field.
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
     * Shows the entries of dataHashMap as checkboxes, pre-ticking the years already in
     * ecYearSelected. Each tap edits ecYearSelected at once; Ok then writes the sorted labels into
     * the year field. The callback and action arguments are not read.
     */
    private fun showMultiSelectDialog(
        activity: Activity,
        callback: MyDialogUty.MyDialogCallback<String>?,
        action: String,
        dataHashMap: LinkedHashMap<String, String>,
        positiveText: String = "Ok",
        title: String? = null
    ) {
        val keyValue = ArrayList<String>()
        val showValue = ArrayList<String>()

        val ecYearSelectedKeyValue = ArrayList<String>()
        val ecYearSelectedShowValue = ArrayList<String>()
        for ((k, v) in dataHashMap) {
            keyValue.add(k)
            showValue.add(v)
        }

        // Example: ecYearSelected [3, 1] sorts to [1, 3], so entries 0 and 2 start ticked.
        val ecYearToCheck = BooleanArray(dataHashMap.size)
        ecYearSelected.sort()

        for (i in ecYearSelected) {
            // Subtracting 1 turns a year number into an index; it needs every stored number to lie
            // between 1 and the map size.
            ecYearToCheck[i - 1] = true
        }

        // Not cancelable, so the dialog closes only through Ok; by then the ticks have already
        // changed ecYearSelected.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setCancelable(false)
            .setMultiChoiceItems(showValue.toTypedArray(), ecYearToCheck) { dialog, which, isChecked ->
                if (isChecked) {
                    ecYearSelectedKeyValue.add(keyValue[which])
                    ecYearSelectedShowValue.add(showValue[which])
                    // which is the 0-based row; adding 1 stores the year number. On
                    // ArrayList<Int>, remove(which + 1) removes that value, not an index.
                    ecYearSelected.add(which + 1)
                } else {
                    ecYearSelectedKeyValue.remove(keyValue[which])
                    ecYearSelectedShowValue.remove(showValue[which])
                    ecYearSelected.remove(which + 1)
                }
            }
            // Set the action buttons
            .setPositiveButton(positiveText) { dialog, id ->
                ecYearSelected.sort()

                // Rebuilds the field text from the sorted years; [2, 4] becomes "Year 2,Year 4".
                val suitableYear = arrayListOf<String>()

                for (sY in ecYearSelected) {
                    suitableYear.add(suitableYearHashMap.values.toTypedArray()[sY - 1])
                }

                findViewById<EditText>(R.id.etSuitableYear).setText(suitableYear.joinToString(","))
            }
            .show()
    }

    /**
     * Called when a subject chip is toggled; takes focus off the four text fields.
     */
    private fun removeAllEditTextFocus() {
        findViewById<EditText>(R.id.etName).clearFocus()
        findViewById<EditText>(R.id.etUserName).clearFocus()
        findViewById<EditText>(R.id.etEmail).clearFocus()
        findViewById<EditText>(R.id.etPhoneNumber).clearFocus()
    }

    /**
     * Runs once, after the required-data chain ends. It attaches live checks to the four fields,
     * the photo and save click handlers, and then fills the form. Because the watchers go on
     * first, the setText calls in setupProfileData also run them.
     */
    private fun setupViewClick() {
        // Each watcher runs after every edit and sets or clears the field error; the field's hint
        // is put into the message.
        findViewById<EditText>(R.id.etName).addTextChangedListener {
            findViewById<EditText>(R.id.etName).error = if (it.isNotEmpty()) null else getString(
                R.string.is_required_formatted,
                findViewById<EditText>(R.id.etName).hint
            )
        }

        findViewById<EditText>(R.id.etUserName).addTextChangedListener {
            findViewById<EditText>(R.id.etUserName).error = if (it.isNotEmpty()) {
                null
            } else {
                getString(R.string.is_required_formatted, findViewById<EditText>(R.id.etUserName).hint)
            }
        }

        findViewById<EditText>(R.id.etEmail).addTextChangedListener {
            // An empty email shows the required message; a non-empty but invalid one shows the
            // "valid" message with the hint in lower case.
            if (it.isNotEmpty()) {
                findViewById<EditText>(R.id.etEmail).error = if (it.isValidEmail()) {
                    null
                } else {
                    getString(
                        R.string.is_valid_formatted,
                        findViewById<EditText>(R.id.etEmail).hint.toString().lowercase(Locale.getDefault())
                    )
                }
            } else {
                findViewById<EditText>(R.id.etEmail).error =
                    getString(R.string.is_required_formatted, findViewById<EditText>(R.id.etEmail).hint)
            }
        }

        findViewById<EditText>(R.id.etPhoneNumber).addTextChangedListener {
            findViewById<EditText>(R.id.etPhoneNumber).error = if (it.isNotEmpty()) {
                null
            } else {
                getString(R.string.is_required_formatted, findViewById<EditText>(R.id.etPhoneNumber).hint)
            }
        }

        // Opens a two-button dialog; MyDialogUty reports the choice as requireData "take" or
        // "pick".
        findViewById<LinearLayout>(R.id.llPhoto).setSafeOnClickListener {
            showDialogDefaultLoading(this,
                getString(R.string.upload_profile_photo_title),
                getString(R.string.upload_profile_photo_message_id),
                leftBtn = getString(R.string.upload_profile_photo_btn_left_id),
                rightBtn = getString(R.string.upload_profile_photo_btn_right_id),
                callbackListener = object :
                    MyDialogUty.MyDialogCallback<String> {
                    override fun myDialogCallback(action: String, pressOk: Boolean, requireData: String?) {
                        // Acts only on an Ok press with non-null data and action "". Any other
                        // data value does nothing.
                        if (action == "" && pressOk && requireData != null) {
                            when (requireData) {
                                "take" -> {
                                    dispatchTakePictureIntent()
                                }

                                "pick" -> {
                                    pickPhoto()
                                }
                            }
                        }
                    }
                })

        }

        // Invalid input stops the save, with an error shown on the first bad field.
        findViewById<AppCompatButton>(R.id.btnSignIn).setSafeOnClickListener {
            if (checkIsValid().not()) {
                return@setSafeOnClickListener
            }
            callUpdateProfile()
        }

        // Filled here, after the listeners exist, so a stored empty name, username, email or phone
        // shows its error at once.
        setupProfileData()
    }

    /**
     * Reads the stored MeModel, or an empty MeModel when none is stored. It fills the text fields,
     * selects spinner positions, restores the chosen years, sets the switch and locks spinners for
     * some profile types.
     */
    private fun setupProfileData() {
        val meModel: MeModel = Hawk.get("LJKW4nDrCnkfjQKD", MeModel())

        // The photo is loaded only when a thumbnail URL is present; otherwise the layout's own
        // image stays.
        if (meModel.data?.thumbImage.isNullOrEmpty().not()) {
            Picasso.get().load(meModel.data?.thumbImage)
                .into(findViewById<CircleImageView>(R.id.ivPhoto))
        }

        findViewById<EditText>(R.id.etName).setText(meModel.data?.name)
        findViewById<EditText>(R.id.etUserName).setText(meModel.data?.username)
        findViewById<EditText>(R.id.etEmail).setText(meModel.data?.email)

        var selectedPosition = -1
        // Adds 1 to skip the placeholder, so a match at list index 0 selects position 1. When
        // several items match, the last one wins.
        userTypeList.forEachIndexed { index, userTypeModel -> if (userTypeModel.id == meModel.data?.userType) selectedPosition = index + 1 }
        // A position change runs the user type listener, so a stored teaching staff type also
        // loads the subject list.
        spinnerUserType?.setSelection(selectedPosition, true)
        findViewById<EditText>(R.id.etPhoneNumber).setText(meModel.data?.mobileNo)

        // A year counts as chosen when the stored suitableForEcYear contains its label; "Year 2"
        // adds 2.
        suitableYearHashMap.forEach {
            if (meModel.data?.suitableForEcYear?.contains(it.value) == true) {
                ecYearSelected.add(it.key.toInt())
            }
        }

        // Same sort-and-join as the dialog's Ok button, so the field reads in year order.
        ecYearSelected.sort()

        val suitableYear = arrayListOf<String>()
        for (sY in ecYearSelected) {
            suitableYear.add(suitableYearHashMap.values.toTypedArray()[sY - 1])
        }

        findViewById<EditText>(R.id.etSuitableYear).setText(suitableYear.joinToString(","))

        // Same offset rule as the user type lookup: list index i becomes spinner position i + 1.
        var selectedPositionECCollege = -1
        educationCollegeList.forEachIndexed { index, educationCollegeModel -> if (educationCollegeModel.id == meModel.data?.ecCollege) selectedPositionECCollege = index + 1 }
        spinnerEducationCollege?.setSelection(selectedPositionECCollege, true)

        // The switch is on only when the stored value equals 1; null or any other number leaves it
        // off.
        findViewById<SwitchCompat>(R.id.switchSubscribeToNewResource).isChecked =
            meModel.data?.subscribeToNewResources == 1

        // The type is compared in lower case. manager, teacher_educator and student_teacher all
        // lock both spinners; only student_teacher also shows the subscribe row. Any other type
        // leaves the spinners editable.
        if (meModel.data?.type?.lowercase(Locale.getDefault()) == "manager") {
            spinnerUserType?.isEnabled = false
            spinnerEducationCollege?.isEnabled = false
        } else if (meModel.data?.type?.lowercase(Locale.getDefault()) == "teacher_educator") {
            isTeacherEducator = true
            spinnerUserType?.isEnabled = false
            spinnerEducationCollege?.isEnabled = false
        } else if (meModel.data?.type?.lowercase(Locale.getDefault()) == "student_teacher") {
            isStudentTeacher = true
            findViewById<LinearLayoutCompat>(R.id.llSubscribeNotification).visibility = View.VISIBLE
            spinnerUserType?.isEnabled = false
            spinnerEducationCollege?.isEnabled = false
        }
    }

    /**
     * Checks name, username, email (present, then well formed) and phone, in that order. At the
     * first failure it sets that field's error and returns false, so later fields are not flagged
     * in the same pass.
     */
    private fun checkIsValid(): Boolean {
        if (findViewById<EditText>(R.id.etName).text.isEmpty()) {
            findViewById<EditText>(R.id.etName).error =
                getString(R.string.is_required_formatted, findViewById<EditText>(R.id.etName).hint)
            return false
        }

        if (findViewById<EditText>(R.id.etUserName).text.isEmpty()) {
            findViewById<EditText>(R.id.etUserName).error =
                getString(R.string.is_required_formatted, findViewById<EditText>(R.id.etUserName).hint)
            return false
        }

        if (findViewById<EditText>(R.id.etEmail).text.isEmpty()) {
            findViewById<EditText>(R.id.etEmail).error =
                getString(R.string.is_required_formatted, findViewById<EditText>(R.id.etEmail).hint)
            return false
        }

        // Reached only with non-empty email text, so this check fails only on the pattern.
        if (findViewById<EditText>(R.id.etEmail).text.toString().isValidEmail().not()) {
            findViewById<EditText>(R.id.etEmail).error = getString(
                R.string.is_valid_formatted,
                findViewById<EditText>(R.id.etEmail).hint.toString().lowercase(Locale.getDefault())
            )
            return false
        }

        if (findViewById<EditText>(R.id.etPhoneNumber).text.isEmpty()) {
            findViewById<EditText>(R.id.etPhoneNumber).error =
                getString(R.string.is_required_formatted, findViewById<EditText>(R.id.etPhoneNumber).hint)
            return false
        }

        return true
    }

    private val minPasswordLength = 6
    private fun getKeyFromValue(hm: Map<Any, Any?>, value: Any?): Any? {
        for (o in hm.keys) {
            if (hm[o] == value) {
                return o
            }
        }
        return null
    }

    /**
     * Uses the layout toolbar as the action bar; its up arrow runs onBackPressed.
     */
    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = resources.getString(R.string.edit_profile_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Builds the request JSON from the fields and shared selections, adding optional keys only
     * when there is data for them. It then posts the JSON with the base headers. Success refreshes
     * the stored token and profile; failure shows an error dialog.
     */
    private fun callUpdateProfile() {
        val requestJson = JSONObject()
        requestJson.put("name", findViewById<EditText>(R.id.etName).text)
        requestJson.put("username", findViewById<EditText>(R.id.etUserName).text)
        requestJson.put("email", findViewById<EditText>(R.id.etEmail).text)
        requestJson.put("mobile_no", findViewById<EditText>(R.id.etPhoneNumber).text)
        // The switch is sent as the string "1" or "0".
        requestJson.put(
            "subscribe_to_new_resources",
            if (findViewById<SwitchCompat>(R.id.switchSubscribeToNewResource).isChecked) "1" else "0"
        )

        // Channels are sent only when channels were loaded and at least one is selected.
        if (notificationChannelList.size != 0) {
            val selectedNotificationChannel: JSONArray = JSONArray()
            selectedNotificationChannelList.forEach {
                selectedNotificationChannel.put(it)
            }
            if (selectedNotificationChannel.length() != 0) {
                requestJson.put("notification_channel", selectedNotificationChannel)
            }
        }


        if (userTypeList.size != 0) {
            // Position 0 is the placeholder, so the user_type key is left out. Position 3, for
            // example, sends userTypeList[2].id.
            if (spinnerUserType == null || spinnerUserType?.selectedItemPosition != 0) {
                val userTypePosition = (spinnerUserType?.selectedItemPosition)!! - 1
                requestJson.put("user_type", userTypeList[userTypePosition].id)
            }
        }

        if (educationCollegeList.size != 0) {
            // Same rule for the college: position 0 leaves ec_college out, and position p sends
            // educationCollegeList[p - 1].id.
            if (spinnerEducationCollege == null || spinnerEducationCollege?.selectedItemPosition != 0) {
                val educationCollegePosition = (spinnerEducationCollege?.selectedItemPosition)!! - 1
                requestJson.put("ec_college", educationCollegeList[educationCollegePosition].id)
            }
        }

        // Maps each chosen year to its map key as an Int; years [1, 3] send [1, 3].
        if (ecYearSelected.isNotEmpty()) {
            val suitableForEcYear: JSONArray = JSONArray()
            ecYearSelected.forEach {
                suitableForEcYear.put(
                    suitableYearHashMap.keys.toTypedArray()[it - 1].toInt()
                )
            }
            requestJson.putOpt("suitable_for_ec_year", suitableForEcYear)
        }

        // Subject ids are sent in the order they were collected.
        if (selectedSubjectList.isNotEmpty()) {
            val subject = JSONArray()
            for (s in selectedSubjectList) {
                subject.put(s)
            }
            requestJson.put("subjects", subject)
        }

        if (base64PhotoString.toString().isNotEmpty()) {
            // Base64.DEFAULT wraps its output with line breaks, so they are removed before
            // sending.
            requestJson.put("profile_image_in_baseb4", base64PhotoString?.replace("\n", ""))
        }

        // Sends accept, content type and locale headers, and adds authorization only when the
        // member is not a guest; all of these come from MyBaseActivity.
        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJson.toString())
        val registerHeader: LinkedHashMap<String, String> = LinkedHashMap()
        registerHeader.putAll(acceptH)
        registerHeader.putAll(contentTypeH)
        if (isGuest.not()) registerHeader.putAll(authorizationH)
        registerHeader.putAll(xAppLocaleH)
        // The request runs on the IO scheduler and its results come back on the main thread, so
        // the callbacks can touch views.
        compositeDisposable.add(
            myApiService.callUpdateProfile(registerHeader, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally { loadingDialog?.dismiss() }
                .subscribe(
                    { response ->
                        var loginModel: LoginModel = Hawk.get("SVYt2wf3y9ETg6FN", LoginModel())
                        // Keeps the rest of the stored login model and replaces only its access
                        // token.
                        loginModel.accessToken = response.accessToken
                        Hawk.put("SVYt2wf3y9ETg6FN", loginModel)

                        // The profile is fetched again so the stored MeModel matches the server
                        // before the screen closes.
                        callMe()
                    },
                    { error ->
                        var errorMessage = error.message
                        // Only a 422 reply is parsed as RegisterErrorModel; any parse failure
                        // gives null and keeps the exception message. The server message replaces
                        // that message when present, and the first error for each field is added
                        // on its own line in a fixed order: name, username, email, mobile,
                        // password, channel.
                        if (error is HttpException) {
                            if (error.response()?.code() == 422) {
                                val jsonString = error.response()?.errorBody()
                                val responseError = runCatching {
                                    GsonBuilder().create().fromJson(
                                        JSONObject(jsonString?.string()).toString(),
                                        RegisterErrorModel::class.java
                                    )
                                }.getOrNull()
                                errorMessage = responseError?.message ?: errorMessage
                                if (responseError?.errors?.name.isNullOrEmpty().not()) {
                                    errorMessage = "$errorMessage\n${responseError?.errors?.name?.get(0)}"
                                }
                                if (responseError?.errors?.username.isNullOrEmpty().not()) {
                                    errorMessage = "$errorMessage\n${responseError?.errors?.username?.get(0)}"
                                }
                                if (responseError?.errors?.email.isNullOrEmpty().not()) {
                                    errorMessage = "$errorMessage\n${responseError?.errors?.email?.get(0)}"
                                }
                                if (responseError?.errors?.mobileNo.isNullOrEmpty().not()) {
                                    errorMessage = "$errorMessage\n${responseError?.errors?.mobileNo?.get(0)}"
                                }
                                if (responseError?.errors?.password.isNullOrEmpty().not()) {
                                    errorMessage = "$errorMessage\n${responseError?.errors?.password?.get(0)}"
                                }
                                if (responseError?.errors?.notificationChannel.isNullOrEmpty().not()) {
                                    errorMessage = "$errorMessage\n${responseError?.errors?.notificationChannel?.get(0)}"
                                }
                            }
                        }
                        // The dialog shows the text built above, which falls back to the exception
                        // message.
                        MyDialogUty.showInfoDialog(
                            this,
                            null,
                            "",
                            "Error",
                            errorMessage.toString(),
                            getString(android.R.string.yes)
                        )
                    }
                )
        )
    }

    /**
     * Fetches the current profile with content type, authorization (not for guests) and locale
     * headers. It stores the result under the same key setupProfileData reads, then finishes.
     */
    private fun callMe() {
        val registerHeader: LinkedHashMap<String, String> = LinkedHashMap()
        registerHeader.putAll(contentTypeH)
        if (isGuest.not()) registerHeader.putAll(authorizationH)
        registerHeader.putAll(xAppLocaleH)
        compositeDisposable.add(
            myApiService.callMe(registerHeader)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        Hawk.put("LJKW4nDrCnkfjQKD", response)
                        // Refills the form from the new data just before the screen closes.
                        setupProfileData()

                        // The failure path below returns RESULT_OK too, because the profile
                        // update itself has already succeeded by this point.
                        val intent = Intent()
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    },
                    { error ->
                        val intent = Intent()
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                )
        )
    }

    /**
     * Loads user types, then notification channels, then education colleges, one after another. If
     * any call fails, the later ones are skipped and the error handler runs. The local
     * authorizationH hides the base member of the same name, which is why the base map is named in
     * full.
     */
    private fun callRequireData() {
        val authorizationH: LinkedHashMap<String, String> = LinkedHashMap()
        if (isGuest.not()) authorizationH.putAll(MyBaseActivity.authorizationH)
        authorizationH.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callUserTypes(authorizationH)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    // observeOn puts this flatMap on the main thread, so setDataUserType can add
                    // views.
                    setDataUserType(it)
                    myApiService.callNotificationChannel(authorizationH)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }
                .flatMap {
                    // Replaces any earlier channels, then sorts them by title so the chips appear
                    // in that order.
                    notificationChannelList = arrayListOf()
                    notificationChannelList.addAll(it)
                    if (notificationChannelList.size > 1) {
                        notificationChannelList.sortBy { channel -> channel.title }
                    }
                    setDataNotificationChannel()
                    myApiService.callEducationCollege(authorizationH)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }
                .doOnSubscribe {
                    // One loading dialog covers the whole chain; doFinally closes it after the
                    // last result or the first error.
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally { loadingDialog?.dismiss() }
                .subscribe(
                    {
                        // The college spinner is built before setupViewClick, so setupProfileData
                        // finds both spinners.
                        setDataEducationCollege(it)
                        setupViewClick()
                    },
                    { error ->
                        setupViewClick()
                        // The form is wired before the error dialog shows, so whatever options
                        // loaded before the failure are still filled in. The 422 handling below
                        // matches the one described in the existing comment.
                        var errorMessage = error.message
                        if (error is HttpException) {
                            if (error.response()?.code() == 422) {
                                val jsonString = error.response()?.errorBody()
                                // For a 422 reply, the body is expected to hold an "error" string,
                                // and that string, when present, replaces the exception message
                                // shown to the user.
                                errorMessage = runCatching {
                                    JSONObject(jsonString?.string()).getString("error")
                                }.getOrDefault(errorMessage)
                            }
                        }
                        MyDialogUty.showInfoDialog(
                            this,
                            null,
                            "",
                            "Error",
                            errorMessage.toString(),
                            getString(android.R.string.yes)
                        )
                    }
                )
        )
    }

    /**
     * Appends the loaded types, puts a "Choose User Type" placeholder at position 0 and builds the
     * spinner. It also finds the teaching staff position and installs the listener that loads or
     * clears subjects.
     */
    private fun setDataUserType(selectUserTypeModel: ArrayList<UserTypeModel>) {
        userTypeList.addAll(selectUserTypeModel)
        val spinnerItem = arrayListOf<String>()
        spinnerItem.add("Choose User Type")
        for (i in 0 until userTypeList.size) {
            spinnerItem.add(userTypeList[i].title.toString())
        }

        spinnerUserType = MyDynamicUty.createSpinner(
            this, MyDynamicUty.llLayoutParamsMatchWarp(),
            spinnerItem,
            textColorRes = R.color.primary_text,
            marginBottom = 0.0f, paddingVertical = resources.getDimension(R.dimen.myDefaultPadding16),
            paddingTopDimen = 0.0f, paddingBottomDimen = 0.0f, paddingEndDimen = 0.0f,
            radius = 0.0f
        )

        var teachingStaffPosition = -1

        for (s in userTypeList.withIndex()) {
            // Stored with the +1 placeholder offset. If no type has this id it stays -1, which no
            // spinner position matches.
            if (s.value.id == "education_college_teaching_staff") teachingStaffPosition = s.index + 1
        }

        spinnerUserType!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Choosing teaching staff fetches subjects. Any other choice hides the subject
                // header, removes the chips and empties the selected ids.
                if (teachingStaffPosition == position) {
                    callSubjectList()
                } else {
                    findViewById<TextView>(R.id.tvSubject).visibility = View.GONE
                    findViewById<ChipGroup>(R.id.cgSubject).removeAllViews()
                    selectedSubjectList = arrayListOf()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }

        // The spinner exists only in code, so it is added into the llUserTypes container here.
        findViewById<LinearLayoutCompat>(R.id.llUserTypes).addView(spinnerUserType)
    }

    private fun callNotificationChannel() {
        val authorizationH: LinkedHashMap<String, String> = LinkedHashMap()
        if (isGuest.not()) authorizationH.putAll(MyBaseActivity.authorizationH)
        authorizationH.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callNotificationChannel(authorizationH)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally { loadingDialog?.dismiss() }
                .subscribe(
                    {
                    },
                    { error ->
                        var errorMessage = error.message
                        if (error is HttpException) {
                            if (error.response()?.code() == 422) {
                                val jsonString = error.response()?.errorBody()
                                errorMessage = runCatching {
                                    JSONObject(jsonString?.string()).getString("error")
                                }.getOrDefault(errorMessage)
                            }
                        }
                        MyDialogUty.showInfoDialog(
                            this,
                            null,
                            "",
                            "Error",
                            errorMessage.toString(),
                            getString(android.R.string.yes)
                        )
                    }
                )
        )
    }

    /**
     * Builds a chip per channel and marks the member's current channels. Nothing is added to the
     * screen when the list is empty.
     */
    private fun setDataNotificationChannel() {
        chipNotificationChannelList = arrayListOf()
        if (notificationChannelList.size != 0) {
            val chipGroup =
                MyDynamicUty.filterChipGroup(this, marginLeft = 0.0f, marginTop = 0.0f, marginRight = 0.0f, marginBottom = 0.0f)
            val meModel: MeModel = Hawk.get("LJKW4nDrCnkfjQKD", MeModel())
            selectedNotificationChannelList = arrayListOf()
            notificationChannelList.forEach {
                // The stored value lists the member's channel ids, comma separated.
                if (meModel.data?.notificationChannel?.split(",")?.contains(it.id) == true) {
                    // The flag is set on the channel model itself, and the change listener
                    // rebuilds the id list from these flags.
                    it.isSelected = true
                    selectedNotificationChannelList.add(it.id.toString())
                }
            }

            // Finds the toggled chip by id in chipNotificationChannelList and sets the flag at the
            // same index in notificationChannelList. This depends on both lists having the same
            // order and on each chip having its own id.
            val mOnCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                chipNotificationChannelList?.forEachIndexed { index, chip ->
                    if (chip.id == buttonView.id) {
                        notificationChannelList[index].isSelected = isChecked
                    }
                }

                // Rebuilding from every flag, rather than adding or removing one id, means
                // repeated toggles cannot leave duplicates.
                selectedNotificationChannelList = arrayListOf()
                notificationChannelList.forEach {
                    if (it.isSelected) {
                        it.id?.let { channelId -> selectedNotificationChannelList.add(channelId) }
                    }
                }
            }

            notificationChannelList.forEach {
                val chip = LayoutInflater.from(this)
                    .inflate(R.layout.my_chip, null) as Chip
                chip.text = it.title
                chipGroup?.addView(chip)
                chipNotificationChannelList?.add(chip)

                // The listener is attached before any isChecked call, so checks made in code also
                // pass through it and keep the id list in step.
                chip.setOnCheckedChangeListener(mOnCheckedChangeListener)
                if (it.isSelected) {
                    chip.isChecked = true
                }

                // Email is always on and cannot be switched off
                if (it.id == "email") {
                    chip.isChecked = true
                    chip.isEnabled = false
                }
            }

            // A bold heading goes in first, then the chip group.
            findViewById<LinearLayoutCompat>(R.id.llNotificationChannel)?.addView(
                MyDynamicUty.createTextView(
                    this,
                    MyDynamicUty.llLayoutParamsMatchWarp(),
                    getString(R.string.notification_channel),
                    18.0f, isBold = true, marginTop = 0.0f, marginStart = 0.0f
                )
            )
            findViewById<LinearLayoutCompat>(R.id.llNotificationChannel)?.addView(chipGroup)
        }
    }

    private fun callEducationCollege() {
        val authorizationH: LinkedHashMap<String, String> = LinkedHashMap()
        if (isGuest.not()) authorizationH.putAll(MyBaseActivity.authorizationH)
        authorizationH.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callEducationCollege(authorizationH)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally { loadingDialog?.dismiss() }
                .subscribe(
                    {
                        setDataEducationCollege(it)
                    },
                    { error ->
                        var errorMessage = error.message
                        if (error is HttpException) {
                            if (error.response()?.code() == 422) {
                                val jsonString = error.response()?.errorBody()
                                errorMessage = runCatching {
                                    JSONObject(jsonString?.string()).getString("error")
                                }.getOrDefault(errorMessage)
                            }
                        }
                        MyDialogUty.showInfoDialog(
                            this,
                            null,
                            "",
                            "Error",
                            errorMessage.toString(),
                            getString(android.R.string.yes)
                        )
                    }
                )
        )
    }

    /**
     * Appends the colleges behind an "Education College" placeholder at position 0. It has no
     * selection listener; the chosen position is read only when saving.
     */
    private fun setDataEducationCollege(selectEducationCollegeModel: ArrayList<EducationCollegeModel>) {
        educationCollegeList.addAll(selectEducationCollegeModel)
        val spinnerItem = arrayListOf<String>()
        spinnerItem.add("Education College")
        for (i in 0 until educationCollegeList.size) {
            spinnerItem.add(educationCollegeList[i].title.toString())
        }

        spinnerEducationCollege = MyDynamicUty.createSpinner(
            this, MyDynamicUty.llLayoutParamsMatchWarp(),
            spinnerItem,
            textColorRes = R.color.primary_text,
            marginBottom = 0.0f, paddingVertical = resources.getDimension(R.dimen.myDefaultPadding16),
            paddingTopDimen = 0.0f, paddingBottomDimen = 0.0f, paddingEndDimen = 0.0f,
            radius = 0.0f
        )

        findViewById<LinearLayoutCompat>(R.id.llEductionCollege).addView(spinnerEducationCollege)
    }


    /**
     * Started from the user type listener. It fetches subjects with authorization (not for guests)
     * and locale headers, shows the loading dialog and hands the result to addSubject. A 422
     * body's "error" string is used as the error message.
     */
    private fun callSubjectList() {
        val authorizationH: LinkedHashMap<String, String> = LinkedHashMap()
        if (isGuest.not()) authorizationH.putAll(MyBaseActivity.authorizationH)
        authorizationH.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callSubjectList(authorizationH)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally { loadingDialog?.dismiss() }
                .subscribe(
                    {
                        addSubject(it)
                    },
                    { error ->
                        var errorMessage = error.message
                        if (error is HttpException) {
                            if (error.response()?.code() == 422) {
                                val jsonString = error.response()?.errorBody()
                                errorMessage = runCatching {
                                    JSONObject(jsonString?.string()).getString("error")
                                }.getOrDefault(errorMessage)
                            }
                        }
                        MyDialogUty.showInfoDialog(
                            this,
                            null,
                            "",
                            "Error",
                            errorMessage.toString(),
                            getString(android.R.string.yes)
                        )
                    }
                )
        )
    }

    /**
     * Rebuilds the subject chips from the response. It marks subjects found in the stored profile
     * and shows the header when there is at least one subject.
     */
    private fun addSubject(response: ArrayList<SubjectListModel>) {
        findViewById<ChipGroup>(R.id.cgSubject).removeAllViews()
        val meModel: MeModel = Hawk.get("LJKW4nDrCnkfjQKD", MeModel())
        subjectListModel = arrayListOf()
        subjectListModel.addAll(response)
        chipSubjectList = arrayListOf()

        subjectListModel.forEach() {
            // contains compares with SubjectListModel equality, so pre-selection depends on how
            // that model defines equals.
            if (meModel.data?.subjects?.contains(it) == true) {
                it.isSelected =true
            }
        }

        if (subjectListModel.isNotEmpty()) {
            findViewById<TextView>(R.id.tvSubject).visibility = View.VISIBLE
        }

        // Same index-matching rule as the channel chips. It then rebuilds selectedSubjectList from
        // every subject's flag.
        val mOnCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            removeAllEditTextFocus()
            chipSubjectList?.forEachIndexed { index, chip ->
                if (chip.id == buttonView.id) {
                    subjectListModel[index].isSelected = isChecked
                }
            }

            selectedSubjectList = arrayListOf()
            subjectListModel.forEach {
                if (it.isSelected) {
                    it.id?.let { subjectId -> selectedSubjectList.add(subjectId) }
                }
            }
        }

        subjectListModel.forEach {
            val chip = LayoutInflater.from(this)
                .inflate(R.layout.my_chip, null) as Chip
            chip.text = it.title
            findViewById<ChipGroup>(R.id.cgSubject).addView(chip)
            chipSubjectList?.add(chip)

            // Pre-selected ids are added here directly because the listener is attached only after
            // isChecked is set, so these checks do not reach it. A subject without an id is
            // neither added nor checked.
            if (it.isSelected) {
                it.id?.let { subjectId ->
                    selectedSubjectList.add(subjectId)
                    chip.isChecked = it.isSelected
                }
            }
            chip.setOnCheckedChangeListener(mOnCheckedChangeListener)
        }
    }

    /**
     * Starts the camera only when some app can handle the capture intent and the target file could
     * be created. The camera writes to that file through a FileProvider URI.
     */
    private fun dispatchTakePictureIntent() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            takePictureIntent.resolveActivity(packageManager)?.also {
                // Create the File where the photo should go
                val photoFile: File? = try {
                    createImageFile()
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    null
                }
                // Continue only if the File was successfully created
                photoFile?.also {
                    val photoURI: Uri? = FileProvider.getUriForFile(
                        this,
                        "comm.comquas.elibrary.fileprovider",
                        it
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    // Request code 199 sends the result to the camera branch of onActivityResult.
                    startActivityForResult(takePictureIntent, 199)
                }
            }
        }
    }

    /**
     * Creates an empty, uniquely named .jpg in the app's external pictures folder. It records the
     * path in mCurrentPhotoPath, which onActivityResult later reads, then asks for a media scan.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            // Save the file path
            mCurrentPhotoPath = absolutePath
            // Runs inside apply, after mCurrentPhotoPath is set, because galleryAddPic reads that
            // field.
            galleryAddPic()
        }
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
     * Handles three request codes. 199 means a camera capture, 188 closes this screen when its
     * result is OK, and galleryRequestCode means a picked image. Both photo branches show the
     * image, compress it and keep its Base64 text for the next save.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 199 && resultCode == Activity.RESULT_OK) {
            Picasso.get().load(File(mCurrentPhotoPath))
                .into(findViewById<CircleImageView>(R.id.ivPhoto))

            // Compresses to at most 640 by 480 at quality 75 into the external cache folder; the
            // original file stays untouched.
            compressedImage1 = Compressor(this)
                .setMaxWidth(640)
                .setMaxHeight(480)
                .setQuality(75)
                .setDestinationDirectoryPath(getExternalCacheDir()?.absolutePath)
                .compressToFile(File(mCurrentPhotoPath))
            // A File's toString is its path, so convertToBase64 reads the compressed file.
            base64PhotoString = convertToBase64(compressedImage1.toString())

        } else if (requestCode == 188) {
            if (resultCode == Activity.RESULT_OK) {
                onBackPressed()
            }
        } else if (requestCode == galleryRequestCode && resultCode == Activity.RESULT_OK) {
            // The picker returns a content URI; MyImageFilePath turns it into a file path for the
            // compressor.
            mCurrentPhotoPath =
                File(MyImageFilePath.getPath(applicationContext, data?.data)).absolutePath
            Picasso.get().load(File(mCurrentPhotoPath))
                .into(findViewById<CircleImageView>(R.id.ivPhoto))

            compressedImage1 = Compressor(this)
                .setMaxWidth(640)
                .setMaxHeight(480)
                .setQuality(75)
                .setDestinationDirectoryPath(getExternalCacheDir()?.absolutePath)
                .compressToFile(File(mCurrentPhotoPath))
            base64PhotoString = convertToBase64(compressedImage1.toString())
        }
    }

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
     * Empty text is never valid; other text must match Android's EMAIL_ADDRESS pattern.
     */
    fun String.isValidEmail(): Boolean = this.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(
        this
    ).matches()

    /**
     * Wraps TextWatcher so callers pass only a handler; it gets the text as a String after each
     * change, and the other two callbacks do nothing.
     */
    private fun EditText.addTextChangedListener(testFunction: (String) -> Unit) {
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                testFunction(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun decodeFromBase64ToBitmap(encodedImage: String): Bitmap {
        val decodedString = Base64.decode(encodedImage, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
    }

    /**
     * Decodes the image file to a bitmap, re-encodes it as JPEG at quality 100 and returns the
     * bytes as DEFAULT Base64, which contains line breaks.
     */
    private fun convertToBase64(imagePath: String): String {
        val bm = BitmapFactory.decodeFile(imagePath)
        val baos = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos) //bm is the bitmap object

        val b = baos.toByteArray()
        return Base64.encodeToString(b, Base64.DEFAULT)
    }

    private fun getRandomString(sizeOfRandomString: Int): String {
        val random: Random = Random()
        val sb = StringBuilder(sizeOfRandomString)
        for (i: Int in 0 until sizeOfRandomString)
            sb.append(ALLOWED_CHARACTERS.get(random.nextInt(ALLOWED_CHARACTERS.length)))
        return sb.toString()
    }

    /**
     * Opens any app that can return an image; the result comes back under galleryRequestCode.
     */
    private fun pickPhoto() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, galleryRequestCode)
    }

    /**
     * Same handling as the photo row's inline callback: only action "" with an Ok press starts a
     * capture for "take" or a pick for "pick".
     */
    override fun myDialogCallback(action: String, pressOk: Boolean, requireData: String?) {
        when (action) {
            "" -> {
                if (pressOk && requireData != null) {
                    when (requireData) {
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

    override fun onDestroy() {
        super.onDestroy()
        // The pending requests are cleared here, so their callbacks do not touch the views after
        // the activity is gone; their doFinally still dismisses the loading dialog.
        compositeDisposable.clear()
    }

    companion object {
        private val ALLOWED_CHARACTERS: String = "0123456789qwertyuiopasdfghjklzxcvbnm"
    }
}

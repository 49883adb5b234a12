/*
 * Shows one user record passed in as JSON, lets the screen change that user's approval status, and
 * switches into an edit mode that submits an education college and a user type. onCreate parses
 * the "selectedData" extra into userDetailModel and renders the view mode. The status buttons send
 * an action request and update the local status and buttons at once. The edit menu item toggles
 * between showEditUserData and setDataUserDetail; edit mode loads colleges and then user types
 * into spinners, and btnEdit sends the chosen values through callEditUser. All requests share
 * compositeDisposable, created in onCreate before any call and cleared in onDestroy, and one
 * loadingDialog; actionChanges decides whether going back returns RESULT_OK.
 */
package comm.comquas.elibrary.act.profile

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Spinner

import androidx.appcompat.app.AppCompatDialog

import com.google.gson.Gson
import com.squareup.picasso.Picasso

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.dynamicui.MyDynamicUty.userDetailContent
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.MyApp.Companion.convertToUniFont
import comm.comquas.elibrary.MyApp.Companion.displayMyanmarFont
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.EducationCollegeModel
import comm.comquas.elibrary.model.ManageUserModel
import comm.comquas.elibrary.model.UserTypeModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

import kotlinx.android.synthetic.main.activity_user_detail.*

import org.json.JSONObject
import org.ocpsoft.prettytime.PrettyTime

/**
 * Every request's loading dialog and result callback run on the main thread, because each chain
 * calls observeOn(AndroidSchedulers.mainThread()) before its callbacks.
 */
class UserDetailActivity : MyBaseActivity() {
    /**
     * Assigned in onCreate before any request can start; each subscription is added here so that
     * onDestroy can dispose them together.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Lazy, so ProvideRetrofit.create runs on the first request, once the activity is fully
     * created.
     */
    private val myApiService by lazy { ProvideRetrofit.create(this) }
    /**
     * Shared by all three requests; each doOnSubscribe dismisses the previous dialog before
     * showing a new one, so overlapping requests never stack dialogs.
     */
    private var loadingDialog: AppCompatDialog? = null
    /**
     * Backs spinnerEducationCollege: spinner position n shows this list's index n - 1, because
     * position 0 is the prompt entry.
     */
    private var educationCollegeList = arrayListOf<EducationCollegeModel>()
    /**
     * Backs spinnerUserType with the same one-entry offset for the prompt.
     */
    private var userTypeList = arrayListOf<UserTypeModel>()
    /**
     * Set by any status button, even when that request later fails; onBackPressed then returns
     * RESULT_OK instead of a plain back.
     */
    private var actionChanges = false
    /**
     * 0 pending, 1 approved, 2 blocked, as read by btnActionLogic; any other value leaves all
     * three buttons visible and tvStatus unchanged.
     */
    private var approvalStatus = 0
    /**
     * The empty default is replaced in onCreate whenever the intent has extras.
     */
    private var userDetailModel: ManageUserModel.Data? =
        ManageUserModel.Data()
    private var spinnerUserType: Spinner? = null
    private var spinnerEducationCollege: Spinner? = null
    /**
     * True only while showEditUserData's layout is shown; onOptionsItemSelected reads it to pick
     * the opposite mode.
     */
    private var editMode = false

    /**
     * Click listeners are set up only after a model is parsed, so without extras the status
     * buttons do nothing and only an error dialog appears.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_detail)
        compositeDisposable = CompositeDisposable()
        setupToolbar()

        intent.extras?.let {
            // The extra string is parsed by JSONObject first, so malformed JSON throws here before
            // Gson runs.
            userDetailModel =
                Gson().fromJson(JSONObject(it.getString("selectedData")).toString(), ManageUserModel.Data::class.java)
            setDataUserDetail()
            setupClickView()
        } ?: run {
            MyDialogUty.showInfoDialog(
                this@UserDetailActivity,
                null,
                action = "",
                title = "Error",
                message = "Error In pass data.",
                positiveButtonTitle = getString(android.R.string.yes))
        }
    }

    /**
     * Each button sends its action string and then changes local state right away, independent of
     * the request's outcome; the server reply only produces a toast.
     */
    private fun setupClickView() {
        btnPending.setSafeOnClickListener {
            callManageUserAction(userDetailModel?.id.toString(), "undo")
            approvalStatus = 0
            actionChanges = true
            btnActionLogic()
        }

        btnApproved.setSafeOnClickListener {
            callManageUserAction(userDetailModel?.id.toString(), "approve")
            approvalStatus = 1
            actionChanges = true
            btnActionLogic()
        }

        btnBlocked.setSafeOnClickListener {
            callManageUserAction(userDetailModel?.id.toString(), "block")
            approvalStatus = 2
            actionChanges = true
            btnActionLogic()
        }
    }

    /**
     * All three buttons are shown first and only the current status's button is hidden. For
     * example, status 2 leaves Pending and Approved visible and shows "Current Status is Blocked".
     */
    private fun btnActionLogic() {
        btnPending.visibility = View.VISIBLE
        btnApproved.visibility = View.VISIBLE
        btnBlocked.visibility = View.VISIBLE
        when (approvalStatus) {
            0 -> {
                btnPending.visibility = View.GONE
                tvStatus.text = "Current Status is Pending"
            }
            1 -> {
                btnApproved.visibility = View.GONE
                tvStatus.text = "Current Status is Approved"
            }
            2 -> {
                btnBlocked.visibility = View.GONE
                tvStatus.text = "Current Status is Blocked"
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setDataUserDetail() {
        editMode = false
        toolbar.title = ""
        llAction.visibility = View.VISIBLE
        tv1.visibility = View.VISIBLE
        tv2.visibility = View.VISIBLE
        tvStatus.visibility = View.VISIBLE
        llEdit.visibility = View.GONE

        // approved must be set; a null value throws here.
        approvalStatus = userDetailModel?.approved!!
        btnActionLogic()

        // With no thumbnail URL, no image is loaded and ivProfile keeps its current drawable.
        if (!userDetailModel?.thumbImage.isNullOrEmpty()) {
            Picasso.get()
                .load(userDetailModel?.thumbImage)
                .placeholder(R.drawable.placeholder_16_9)
                .into(ivProfile)
        }

        tv1.text =
            "${displayMyanmarFont(userDetailModel?.name)} (@${displayMyanmarFont(userDetailModel?.username)})"
        // The pattern must match updatedAt.date; a mismatch or a missing date is caught, leaving
        // date1 null.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        var date1: Date? = null
        try {
            date1 = sdf.parse(userDetailModel?.updatedAt?.date ?: "")
        } catch (e: ParseException) {

        }

        // PrettyTime turns date1 into relative text such as "3 days ago".
        val p = PrettyTime()
        tv2.text = "Registered ${p.format(date1)} from " +
                displayMyanmarFont(userDetailModel?.ecCollegeName.orEmpty())


        // LinkedHashMap keeps insertion order, so rows appear in the order of the checks below; a
        // field becomes a row only when checkIsNull finds non-blank text.
        val map = LinkedHashMap<String, String>()
        if (!checkIsNull(userDetailModel?.email)) {
            map["E-mail"] = displayMyanmarFont(userDetailModel?.email.toString())
        }

        if (!checkIsNull(userDetailModel?.mobileNo)) {
            map["Mobile No"] =
                displayMyanmarFont(userDetailModel?.mobileNo.toString())
        }

        if (!checkIsNull(userDetailModel?.notificationChannel)) {
            map["Notification Channel"] =
                displayMyanmarFont(userDetailModel?.notificationChannel.toString())
        }

        if (!checkIsNull(userDetailModel?.typeName)) {
            map["Type Name"] =
                displayMyanmarFont(userDetailModel?.typeName.toString())
        }

        if (!checkIsNull(userDetailModel?.type)) {
            map["Type"] =
                displayMyanmarFont(userDetailModel?.type.toString())
        }

        if (!checkIsNull(userDetailModel?.userType)) {
            map["User Type"] =
                displayMyanmarFont(userDetailModel?.userTypeName.toString())
        }

        if (!checkIsNull(userDetailModel?.ecCollegeName)) {
            map["ECCollege"] = displayMyanmarFont(
                userDetailModel?.ecCollegeName
                    .toString()
            )
        }

        // A missing or empty suitableForEcYear or subjects list skips its row.
        if (userDetailModel?.suitableForEcYear?.isNotEmpty() == true) {
            map["SuitableForEcYear"] = displayMyanmarFont(
                userDetailModel?.suitableForEcYear?.joinToString(", ").toString()
            )
        }

        // Subjects with a null title are skipped; if every title is null, the row still appears
        // with an empty value.
        if (userDetailModel?.subjects?.isNotEmpty() == true) {
            val list = arrayListOf<String>()
            userDetailModel?.subjects?.forEach {
                it?.title?.let { subjectTitle -> list.add(subjectTitle) }
            }

            map["Subject"] = displayMyanmarFont(list.joinToString(", "))
        }

        // Removing old views first makes switching modes replace the rows rather than append to
        // them.
        linearLayout.removeAllViews()
        linearLayout.addView(userDetailContent(this@UserDetailActivity, map))
    }

    /**
     * The college list is fetched first, then the user types through flatMap, so a failed college
     * request means user types are never requested. Errors from either request reach the single
     * error handler, and doFinally dismisses the dialog once the whole chain ends.
     */
    private fun callEducationCollege() {
        // Authorization is added only for non-guest sessions; the locale header is always sent.
        val hHashMap = LinkedHashMap<String, String>()
        if (!isGuest()) {
            hHashMap.putAll(authorizationH)
        }
        hHashMap.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callEducationCollege(
                hHashMap
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this@UserDetailActivity)
                }
                .doFinally {
                    loadingDialog?.dismiss()
                }
                .flatMap {
                    // Runs on the main thread because observeOn precedes flatMap, so the college
                    // spinner is built before the user-type request starts.
                    setDataEducationCollege(it)
                    myApiService.callUserTypes(
                        hHashMap
                    ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }
                .subscribe(
                    {
                        setDataUserType(it)
                    }, {
                        MyDialogUty.showInfoDialog(
                            this@UserDetailActivity,
                            null,
                            action = "",
                            title = "Error",
                            message = it.message.toString(),
                            positiveButtonTitle = getString(android.R.string.yes)
                        )
                    }
                ))
    }

    /**
     * Replaces userTypeList and rebuilds the spinner with "Choose User Type" at position 0 ahead
     * of the titles.
     */
    private fun setDataUserType(responseData: ArrayList<UserTypeModel>) {
        userTypeList = arrayListOf()
        userTypeList.addAll(responseData)

        val list = arrayListOf<String>()
        list.add("Choose User Type")
        for (type in userTypeList) {
            list.add("${type.title}")
        }


        spinnerUserType = MyDynamicUty.createSpinner(
            this@UserDetailActivity,
            MyDynamicUty.llLayoutParamsMatchWarp(),
            list,
            -1,
            arrayListOf(),
            R.color.primary_text,
            -1, 0f,
            resources.getDimension(R.dimen.myDefaultPadding16), 0f,
            resources.getDimension(R.dimen.myDefaultPadding16), 0f, 0f, 0f, 0f, 0f
        )

        // forEachIndexed does not stop at a match, so if several ids match, the last index wins.
        var position = -1
        userTypeList.forEachIndexed { index, type ->
            if (type.id == userDetailModel?.userType) {
                position = index
            }
        }

        // The adapter list starts with a prompt entry, so list index i shows at spinner position i
        // + 1. With no matching id, position stays -1 and the prompt is selected, so no user type
        // is sent unless one is chosen.
        spinnerUserType?.setSelection(position + 1)
        llUserTypes.removeAllViews()
        llUserTypes.addView(spinnerUserType)
    }

    /**
     * Same pattern as setDataUserType, with "Education College" as the prompt at position 0.
     */
    private fun setDataEducationCollege(responseData: ArrayList<EducationCollegeModel>) {
        educationCollegeList = arrayListOf()
        educationCollegeList.addAll(responseData)

        val list = arrayListOf<String>()
        list.add("Education College")
        for (college in educationCollegeList) {
            list.add("${college.title}")
        }

        spinnerEducationCollege = MyDynamicUty.createSpinner(
            this@UserDetailActivity,
            MyDynamicUty.llLayoutParamsMatchWarp(),
            list,
            -1,
            arrayListOf(),
            R.color.primary_text,
            -1, 0f,
            resources.getDimension(R.dimen.myDefaultPadding16), 0f,
            resources.getDimension(R.dimen.myDefaultPadding16), 0f, 0f, 0f, 0f, 0f
        )

        // Matches college.id against the user's ecCollege; the last match wins.
        var position = -1
        educationCollegeList.forEachIndexed { index, college ->
            if (college.id == userDetailModel?.ecCollege) {
                position = index
            }
        }

        // Offset by one for the prompt entry. With no college matching ecCollege, the prompt is
        // selected, so no college is sent unless one is chosen.
        spinnerEducationCollege?.setSelection(position + 1)
        llEductionCollege.removeAllViews()
        llEductionCollege.addView(spinnerEducationCollege)
    }


    /**
     * The navigation icon routes through onBackPressed, so the up arrow also returns RESULT_OK
     * after a status change.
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
     * Returns true for null, empty or whitespace-only text. For example, "  " passes isNotEmpty
     * but fails isNotBlank, so the result is true and the row is skipped.
     */
    private fun checkIsNull(text: String?): Boolean {
        return !(text?.isNotEmpty() == true && text.isNotBlank())
    }

    /**
     * Sends the content-type, optional authorization and locale headers with the user id and
     * action string. On success it only shows the server message, and leaves approvalStatus as the
     * button already set it.
     */
    private fun callManageUserAction(id: String, action: String) {
        val map = LinkedHashMap<String, String>()
        map.putAll(contentTypeH)
        if (!isGuest()) {
            map.putAll(authorizationH)
        }
        map.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callManageUserAction(
                map,
                id,
                action
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this@UserDetailActivity)
                }
                .doAfterTerminate {
                    loadingDialog?.dismiss()
                }
                .doFinally {
                    loadingDialog?.dismiss()
                }
                .subscribe(
                    {
                        MyApp.showToast(it.message)
                    }, {
                        MyDialogUty.showInfoDialog(
                            this@UserDetailActivity,
                            null,
                            action = "",
                            title = "Error",
                            message = it.message.toString(),
                            positiveButtonTitle = getString(android.R.string.yes)
                        )
                    }
                ))
    }

    /**
     * Without any status change, the default back behaviour applies and the caller receives no
     * RESULT_OK.
     */
    override fun onBackPressed() {
        if (actionChanges) {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_user_detail, menu)
        return true
    }

    /**
     * action_edit toggles between the two modes; other items fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit -> {
                if (!editMode)
                    showEditUserData()
                else setDataUserDetail()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows name, username, e-mail and mobile number as read-only rows, starts the college and
     * user-type requests, and binds btnEdit. Each entry into edit mode fetches both lists again
     * and rebinds the listener.
     */
    private fun showEditUserData() {
        editMode = true
        toolbar.title = "Edit User"
        llAction.visibility = View.GONE
        tv1.visibility = View.GONE
        tv2.visibility = View.GONE
        tvStatus.visibility = View.GONE
        llEdit.visibility = View.VISIBLE

        val map = LinkedHashMap<String, String>()
        if (!checkIsNull(userDetailModel?.name)) {
            map["Name"] = displayMyanmarFont(userDetailModel?.name.toString())
        }

        if (!checkIsNull(userDetailModel?.username)) {
            map["Username"] = displayMyanmarFont(userDetailModel?.username.toString())
        }

        if (!checkIsNull(userDetailModel?.email)) {
            map["E-mail"] = displayMyanmarFont(userDetailModel?.email.toString())
        }

        if (!checkIsNull(userDetailModel?.mobileNo)) {
            map["Mobile No"] =
                displayMyanmarFont(userDetailModel?.mobileNo.toString())
        }


        linearLayout.removeAllViews()
        linearLayout.addView(userDetailContent(this@UserDetailActivity, map))

        callEducationCollege()

        // If the spinners have not loaded yet, both positions read as 0, so neither value is sent.
        btnEdit.setSafeOnClickListener {
            var user: String? = null
            // Spinner position 0 is the prompt entry, so a real choice at position n maps to list
            // index n - 1; leaving the prompt selected, or a list that never loaded, sends no
            // user type.
            if ((spinnerUserType?.selectedItemPosition ?: 0) != 0) {
                // Example: choosing position 2 reads userTypeList[1], and its id is sent as text.
                user = userTypeList[spinnerUserType?.selectedItemPosition!! - 1].id.toString()
            }

            // Stays null when the prompt is selected, so callEditUser leaves ec_college out.
            var college: Int? = null
            if ((spinnerEducationCollege?.selectedItemPosition ?: 0) != 0) {
                college =
                    educationCollegeList[spinnerEducationCollege?.selectedItemPosition!! - 1].id
            }

            // Nothing is sent when the model has no id.
            userDetailModel?.id?.let { id -> callEditUser(id, college, user) }
        }

    }

    /**
     * Only non-null arguments go into the form map, so when both are null the form is empty.
     * user_type is first passed through convertToUniFont.
     */
    private fun callEditUser(id: Int, ecCollege: Int? = null, userType: String? = null) {
        val fMap = LinkedHashMap<String, String>()
        ecCollege?.let { fMap["ec_college"] = ecCollege.toString() }
        userType?.let { fMap["user_type"] = convertToUniFont(userType) }

        val hMap = LinkedHashMap<String, String>()
        // Sends an accept header where callManageUserAction sends content-type; authorization is
        // again added only for non-guest sessions.
        hMap.putAll(acceptH)
        if (!isGuest()) {
            hMap.putAll(authorizationH)
        }
        hMap.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callEditUser(
                hMap,
                id,
                fMap
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this@UserDetailActivity)
                }
                .doFinally {
                    loadingDialog?.dismiss()
                }
                .subscribe(
                    {
                        // On success the caller gets RESULT_OK and the screen closes; on failure
                        // the activity stays in edit mode with the error dialog.
                        MyApp.showToast(it.message)
                        setResult(Activity.RESULT_OK, Intent())
                        finish()
                    }, {
                        MyDialogUty.showInfoDialog(
                            this@UserDetailActivity,
                            null,
                            action = "",
                            title = "Error",
                            message = it.message.toString(),
                            positiveButtonTitle = getString(android.R.string.yes)
                        )
                    }
                ))
    }

    /**
     * Clearing disposes every pending request, so their callbacks no longer touch this activity's
     * views or dialog after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
    }
}

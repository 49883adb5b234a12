/*
 * Shows one approval request fetched by its id, lets admins and managers act on it or edit the
 * resource behind it, and tells the caller whether anything changed. onCreate reads the id extra
 * and calls callApprovalDetail, whose success handler fills the views, sets menu visibility from
 * the cached user type and stores resourceId. The edit item fetches the full resource, converts it
 * with prepareData and opens the upload screen in edit mode; the settings item opens an action
 * dialog whose answer returns through myDialogCallback and is posted to the server. All requests
 * share compositeDisposable and one loadingDialog slot, and refreshData records any change so that
 * leaving returns RESULT_OK.
 */
package comm.comquas.elibrary.act.profile

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.orhanobut.hawk.Hawk
import com.squareup.picasso.Picasso
import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.act.UploadResource1Activity
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.ApprovalDetailModel
import comm.comquas.elibrary.model.ManageResourceActionModel
import comm.comquas.elibrary.model.ResourceDetailModel
import comm.comquas.elibrary.model.UploadResource1DataModel
import comm.comquas.elibrary.model.home.MeModel
import comm.comquas.elibrary.uty.ResourceEnum
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_approval_detail.*
import org.json.JSONObject
import org.ocpsoft.prettytime.PrettyTime
import retrofit2.HttpException

/**
 * Implements MyDialogCallback2<String> so the approval action dialog opened from the settings menu
 * item reports its result to myDialogCallback on this activity.
 */
class ApprovalDetailActivity : MyBaseActivity(), MyDialogUty.MyDialogCallback2<String> {
    /**
     * Lazy, so the service is built from this activity on the first request rather than during
     * construction.
     */
    private val myApiService: ApiService by lazy { ProvideRetrofit.create(this) }
    /**
     * Assigned in onCreate before any request is made, and cleared in onDestroy.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Each request dismisses whatever dialog is referenced here before showing its own, so at most
     * one loading dialog is tracked at a time.
     */
    private var loadingDialog: AppCompatDialog? = null
    /**
     * Approval id from the "id" extra; it stays 0 when the extra is absent. It is reused to reload
     * the detail and as the target of approval actions.
     */
    private var id = 0
    /**
     * Both flags stay false until a detail response sets them; onCreateOptionsMenu reads them on
     * each menu rebuild.
     */
    private var showActionMenu: Boolean = false
    private var showEditMenu: Boolean = false
    /**
     * Resource id taken from the approval detail, separate from the approval id; the edit action
     * fetches this resource.
     */
    private var resourceId: Int = 0
    /**
     * Set after a successful edit or action; onBackPressed then returns RESULT_OK to the caller.
     */
    private var refreshData = false
    /**
     * Filled only by a successful callUserResourceDetail, just before prepareData reads it.
     */
    private var resourceDetailModel: ResourceDetailModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approval_detail)
        setupToolbar()
        compositeDisposable = CompositeDisposable()

        // Without extras no request is made and only the error dialog appears. With extras but no
        // "id", the request still goes out with "0".
        if (this.intent.extras != null) {
            id = intent.getIntExtra("id", 0)
            callApprovalDetail(id.toString())
        } else {
            MyDialogUty.showInfoDialog(
                this, null, "", "Error",
                "Error In pass data.",
                getString(android.R.string.yes)
            )
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Navigation clicks go through onBackPressed, so the up arrow also returns the refresh
        // result.
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Headers are merged in order: accept, authorization only for signed-in users, then locale. A
     * later map with the same key would overwrite an earlier entry.
     */
    private fun callApprovalDetail(id: String) {
        val headers = mutableMapOf<String, String>()
        headers.putAll(acceptH)
        if (!isGuest) {
            headers.putAll(authorizationH)
        }
        headers.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callApprovalDetailModel(headers, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Any dialog from an earlier request is dismissed before the reference is
                    // replaced, so it is not left on screen untracked.
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally {
                    // The dialog closes after success, error and disposal.
                    loadingDialog?.dismiss()
                }
                .subscribe({ response: ApprovalDetailModel ->

                    var date: Date? = null
                    // When the date is missing or does not match the pattern, the ParseException
                    // is swallowed and date stays null, while the rest of the views are still
                    // filled.
                    try {
                        val parseFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                        date = parseFormat.parse(
                            response?.data?.updatedAt?.date ?: ""
                        )
                    } catch (e: ParseException) {
                    }


                    // The cover loads only when a medium URL is present; otherwise ivImage keeps
                    // whatever the layout gave it.
                    if (response?.data?.resource?.coverImage?.medium.isNullOrEmpty().not()) {
                        Picasso.get().load(response?.data?.resource?.coverImage?.medium)
                            .placeholder(
                                R.drawable.placeholder_16_9
                            ).into(ivImage)
                    }
                    tvTitle.text = MyApp.displayMyanmarFont(response.data?.resource?.title)
                    // Builds "Submitted <relative time> by <user name>", with the relative phrase
                    // computed by PrettyTime from the parsed update date.
                    tvTime.text = StringBuilder().append("Submitted ")
                        .append(PrettyTime().format(date)).append(" by ")
                        .append(response?.data?.user?.name).toString()
                    tvUploadedBy.text = MyApp.displayMyanmarFont(response?.data?.user?.name)
                    tvDescription.text =
                        String.format(
                            resources.getString(R.string.approval_detail_description),
                            MyApp.displayMyanmarFont(response?.data?.description)
                        )
                    // The status label goes on btn, and these views are made visible only here,
                    // after a successful response.
                    btn.text = MyApp.displayMyanmarFont(response?.data?.approvalStatusName)
                    btn.visibility = View.VISIBLE
                    btnText.visibility = View.VISIBLE
                    tvUploadedByLabel.visibility = View.VISIBLE
                    tvDescriptionLabel.visibility = View.VISIBLE

                    // The branch depends on the displayed status name, lower-cased, rather than on
                    // the numeric approvalStatus. The date is parsed and re-formatted with the
                    // same pattern.
                    if (btn.text.toString().toLowerCase() == "approved") {

                        tvUpdatedAt.text = StringBuilder()
                            .append("at ")
                            .append(
                                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(
                                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(
                                        response?.data?.updatedAt?.date ?: ""
                                    )
                                )
                            )
                            .append(" by ")
                            .append(response?.data?.approvedBy?.name)
                            .toString()
                    }


                    // Tint follows the numeric status: 0 uses the divider color with primary text,
                    // 1 the approved color, 2 the rejected color. Any other value leaves the tint
                    // unchanged.
                    when (response?.data?.approvalStatus) {
                        0 -> {
                            ViewCompat.setBackgroundTintList(
                                btn,
                                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.divider))
                            )

                            btn.setTextColor(ContextCompat.getColor(this, R.color.primary_text))
                        }
                        1 -> {
                            ViewCompat.setBackgroundTintList(
                                btn,
                                ColorStateList.valueOf(
                                    ContextCompat.getColor(
                                        this,
                                        R.color.approval_status_approved
                                    )
                                )
                            )

                            btn.setTextColor(ContextCompat.getColor(this, R.color.myWhite))
                        }
                        2 -> {
                            ViewCompat.setBackgroundTintList(
                                btn,
                                ColorStateList.valueOf(
                                    ContextCompat.getColor(
                                        this,
                                        R.color.approval_status_rejected
                                    )
                                )
                            )
                            btn.setTextColor(ContextCompat.getColor(this, R.color.myWhite))
                        }
                    }

                    // Signed-in user's profile cached in Hawk decides which menu actions are offered
                    val user: MeModel = Hawk.get("LJKW4nDrCnkfjQKD", MeModel())
                    // An admin gets both items. A manager gets the action item only when isLocked
                    // is not 1 (null counts as unlocked), and the edit item only when allowEdit is
                    // also 1. For example, isLocked 0 with allowEdit 0 shows only the action item.
                    // Any other type leaves the flags as they were.
                    if (user.data?.type.toString().toLowerCase() == "admin") {
                        showActionMenu = true
                        showEditMenu = true
                    } else if (user.data?.type.toString().toLowerCase() == "manager") {
                        showActionMenu = response?.data?.resource?.isLocked != 1
                        showEditMenu = showActionMenu && response?.data?.resource?.allowEdit == 1
                    }

                    // Forces onCreateOptionsMenu to run again so the new flags take effect.
                    invalidateOptionsMenu()

                    // Falls back to 0 when the response has no resource id.
                    resourceId = response?.data?.resourceId ?: 0


                }, { error: Throwable ->
                    var msg = error.message
                    if (error is HttpException) {
                        // Only a 401 body is parsed, and its "message" field, when it has one,
                        // replaces the generic throwable message. Other errors show error.message.
                        if (error.response()?.code() == 401) {
                            msg = runCatching {
                                JSONObject(error.response()?.errorBody()?.string()).getString("message")
                            }.getOrDefault(msg)
                        }
                    }

                    // A null message is shown as the text "null", because msg.toString() is
                    // applied to the nullable value.
                    MyDialogUty.showInfoDialog(
                        this, null, "", "Error", msg.toString(),
                        getString(android.R.string.yes)
                    )
                })
        )
    }

    /**
     * The menu is rebuilt after each invalidateOptionsMenu, so visibility always follows the
     * latest flags.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_approval_request, menu)
        menu.findItem(R.id.action_setting).isVisible = showActionMenu
        menu.findItem(R.id.action_edit).isVisible = showEditMenu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            R.id.action_edit -> {
                // The resource is fetched fresh each time, and the editor opens only after that
                // fetch succeeds.
                callUserResourceDetail(resourceId)
                return true

            }
            R.id.action_setting -> {

                // The action key passed here is the same literal that myDialogCallback matches, so
                // the two must stay identical.
                MyDialogUty.approvalActionDialog(
                    this,
                    this,
                    "Km}xD+d~aH>q6wk'",
                    "Select Action",
                    "Ok",
                    "Cancel",
                    ""
                )
                return true


            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun actionEditResource() {

        // Called with no argument, so prepareData falls back to resourceId for the resource id.
        val requestModel = prepareData()

        val intent = Intent(this, UploadResource1Activity::class.java)
            .putExtra(ResourceEnum::class.java.simpleName, ResourceEnum.ResourceEdit.toString())
            .putExtra("data", requestModel)
        // Request code 112: reload the approval detail once the edit screen reports success
        startActivityForResult(intent, 112)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            112 -> {
                if (resultCode == Activity.RESULT_OK) {
                    callApprovalDetail(id.toString())
                    // Marks the change, so leaving this screen reports RESULT_OK to the caller.
                    refreshData = true
                }
            }
        }

    }

    override fun onBackPressed() {

        // With a pending change the result is set to RESULT_OK with an empty Intent before
        // finishing. Otherwise normal back handling runs and no result is set here.
        if (refreshData) {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        } else
            super.onBackPressed()

    }

    /**
     * Converts the fetched resource detail into the form the upload screen edits. Text fields pass
     * through displayMyanmarFontRemoveHTML, id lists become string lists, 1/0 flags become
     * booleans, and missing numbers default to 0, or -1 for approvalStatus. A non-null id argument
     * overrides resourceId.
     */
    private fun prepareData(id: Int? = null): UploadResource1DataModel {

        val uploadData = UploadResource1DataModel()


        uploadData.title =
            MyApp.displayMyanmarFontRemoveHTML(resourceDetailModel?.data?.title)

        uploadData.strand =
            MyApp.displayMyanmarFontRemoveHTML(resourceDetailModel?.data?.strand)

        uploadData.subStrand =
            MyApp.displayMyanmarFontRemoveHTML(resourceDetailModel?.data?.subStrand)

        uploadData.lesson =
            MyApp.displayMyanmarFontRemoveHTML(resourceDetailModel?.data?.lesson)

        uploadData.author =
            MyApp.displayMyanmarFontRemoveHTML(resourceDetailModel?.data?.author)

        uploadData.publisher =
            MyApp.displayMyanmarFontRemoveHTML(resourceDetailModel?.data?.publisher)

        uploadData.publishingYear = resourceDetailModel?.data?.publishingYear!!
        // Each year's id is stringified; years with ids 3 and 5 give ["3", "5"]. A null entry
        // becomes "null".
        uploadData.suitableYear = arrayListOf<String>().apply {
            resourceDetailModel?.data?.years?.forEach {
                this.add(it?.id.toString())
            }
        }

        uploadData.url = resourceDetailModel?.data?.url


        uploadData.additionalInfo =
            MyApp.displayMyanmarFontRemoveHTML(resourceDetailModel?.data?.additionalInformation)

        // When licenseId is missing, toString() yields the text "null" rather than null.
        uploadData.licenseId = resourceDetailModel?.data?.licenseId.toString()
        uploadData.description =
            MyApp.displayMyanmarFontRemoveHTML(resourceDetailModel?.data?.description)

        uploadData.publishingMonth =
            resourceDetailModel?.data?.publishingMonth ?: 0

        // Keyword ids are joined with commas, so ids 4 and 9 give "4,9", and the result goes
        // through the same font and HTML helper.
        uploadData.keywords =
            MyApp.displayMyanmarFontRemoveHTML(
                mutableListOf<String>().apply {
                    resourceDetailModel?.data?.keywords?.forEach {
                        this.add(it?.id.toString())
                    }
                }.joinToString(",")
            )

        uploadData.actionType = ResourceEnum.ResourceEdit.toString()


        uploadData.subject = arrayListOf<String>().apply {
            resourceDetailModel?.data?.subjects?.forEach {
                this.add(it?.id.toString())
            }
        }

        uploadData.accessibleRight = arrayListOf<String>().apply {
            resourceDetailModel?.data?.userType?.forEach {
                this.add(it?.id.toString())
            }
        }


        // Only the value 1 counts as true; 0 or a missing value gives false.
        uploadData.allowFeedBack = resourceDetailModel?.data?.allowFeedback == 1
        uploadData.allowDownload = resourceDetailModel?.data?.allowDownload == 1
        uploadData.allowEdit = resourceDetailModel?.data?.allowEdit == 1




        uploadData.resourceFormat = resourceDetailModel?.data?.resourceFormat
        // An explicit id wins; otherwise the resource id from the approval detail is used.
        uploadData.resourceId = id ?: resourceId


        uploadData.coverImage = resourceDetailModel?.data?.coverImage?.medium

        uploadData.previewFile =
            resourceDetailModel?.data?.previewFile?.url

        uploadData.mediaFile =
            resourceDetailModel?.data?.downloadFile?.url

        uploadData.published = resourceDetailModel?.data?.published ?: 0

        uploadData.approvalStatus = resourceDetailModel?.data?.approvalStatus ?: -1

        uploadData.isFeatured = resourceDetailModel?.data?.isFeatured ?: 0

        uploadData.isLocked = resourceDetailModel?.data?.isLocked ?: 0


        return uploadData
    }

    /**
     * Same header pattern as the approval request, except that this request starts from
     * contentTypeH instead of acceptH.
     */
    private fun callUserResourceDetail(id: Int) {
        val headers = mutableMapOf<String, String>()
        headers.putAll(contentTypeH)

        if (!isGuest) {
            headers.putAll(authorizationH)
        }
        headers.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callUserResourceDetail(headers, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally {
                    loadingDialog?.dismiss()
                }
                .subscribe({ response: ResourceDetailModel ->
                    resourceDetailModel = response
                    actionEditResource()
                }, { error: Throwable ->

                    toolbar.menu.clear()

                    // Only a 422 body is parsed, and its "error" field replaces the throwable's
                    // message when it is present. Any failure still clears the toolbar menu first.
                    var msg = error.message
                    if (error is HttpException) {
                        if (error.response()?.code() == 422) {
                            msg = runCatching {
                                JSONObject(error.response()?.errorBody()?.string()).getString("error")
                            }.getOrDefault(msg)
                        }
                    }

                    MyDialogUty.showInfoDialog(
                        this, null, "", "Error", msg.toString(),
                        getString(android.R.string.yes)
                    )
                })
        )
    }

    /**
     * Only the approval action key is handled; any other key, or a cancelled dialog, does nothing.
     * requireData1 carries the chosen action.
     */
    override fun myDialogCallback(
        action: String,
        pressOk: Boolean,
        requireData1: String?,
        requireData2: String?
    ) {
        when (action) {
            "Km}xD+d~aH>q6wk'" -> {
                if (pressOk)
                    // Acts on the approval id from the intent, not on resourceId.
                    callManageResourceAction(id.toString(), requireData1.toString())
            }
        }
    }

    /**
     * On success, the server's message is shown as a toast, refreshData is set and the detail
     * reloads. On failure, the detail only reloads: no error is shown and refreshData is left
     * unchanged.
     */
    private fun callManageResourceAction(id: String, action: String) {
        val headers = mutableMapOf<String, String>()
        headers.putAll(acceptH)
        if (!isGuest) {
            headers.putAll(authorizationH)
        }
        headers.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callManageResourceAction(headers, id, action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                }
                .doFinally {
                    loadingDialog?.dismiss()
                }
                .subscribe({ response: ManageResourceActionModel ->

                    MyApp.showToast(
                        response.message
                    )
                    refreshData = true
                    // Reloading refreshes the status button and menu flags so they match the
                    // server after the action.
                    callApprovalDetail(id)
                }, { error: Throwable ->
                    callApprovalDetail(id)
                })
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing disposes any request still in flight, so none of its callbacks touch the views
        // of a destroyed activity.
        compositeDisposable.clear()
    }
}

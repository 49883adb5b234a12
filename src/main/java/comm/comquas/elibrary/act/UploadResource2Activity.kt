/*
 * Runs the second step of a resource form, which either uploads a new resource or saves an edit or
 * new version of an existing one, depending on the actionType in the UploadResource1DataModel
 * passed in the "data" extra. onCreate reads the intent extras, optionally restores earlier
 * choices from the "selectedData" JSON, and then builds the screen in setupViewClick. That screen
 * shows switches, chip groups for subjects and accessible rights, spinners for format and approval
 * status, and three file slots. The chip listeners, the spinners and fileSelected keep the
 * selection lists, spinner fields and File fields current. The submit button validates those
 * fields and sends them as a multipart request through myApiService. onBackPressed packs the same
 * state into JSON and returns it with RESULT_CANCELED.
 */
package comm.comquas.elibrary.act

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView

import com.google.android.material.chip.Chip
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.orhanobut.hawk.Hawk
import com.squareup.picasso.Picasso
import com.tbruyelle.rxpermissions2.RxPermissions

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.related.ResourceRelatedListActivity
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.AccessibleRightModel
import comm.comquas.elibrary.model.ResourceFormatListModel
import comm.comquas.elibrary.model.SubjectListModel
import comm.comquas.elibrary.model.UploadResource1DataModel
import comm.comquas.elibrary.model.UploadResource2DataModel
import comm.comquas.elibrary.model.UploadResourceErrorModel
import comm.comquas.elibrary.model.home.MeModel
import comm.comquas.elibrary.uty.FilterEnum
import comm.comquas.elibrary.uty.ResourceEnum
import comm.comquas.elibrary.uty.chooser.MyFileChooser
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.HttpException

class UploadResource2Activity : MyBaseActivity(), MyFileChooser.FileSelectedListener {
    /**
     * Created on first use, so the Retrofit service is only built once a submit actually reaches
     * the network.
     */
    private val myApiService by lazy { ProvideRetrofit.create(this, false) }
    /**
     * Size ceiling in whole megabytes for the cover and preview slots, compared in fileSelected
     * against the truncated megabyte count.
     */
    private val maxUploadImageSize = 2
    /**
     * Size ceiling in whole megabytes for the media slot, which accepts any extension in
     * supportMediaType.
     */
    private val maxUploadFileSize = 100
    /**
     * Extensions accepted for the cover image. Matching is a case-sensitive endsWith, so
     * "photo.JPG" is rejected while "photo.jpg" passes.
     */
    private val supportImageType =
        arrayOf(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tif", ".tiff")
    /**
     * Extensions accepted for the preview and media slots; the list also appears in the error
     * toast when a file is rejected.
     */
    private val supportMediaType = arrayOf(
        ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tif", ".tiff",
        ".mid", ".midi", ".mpa", ".mp3", ".wav", ".wma", ".mp4", ".mpg", ".mpeg", ".wmv",
        ".avi", ".mov", ".txt", ".doc", ".docx", ".odt", ".pdf", ".xls", ".xlsx", ".ods",
        ".mdb", ".ppt", ".pptx", ".pps", ".odp", ".zip", ".rar", ".7z", ".exe", ".apk",
        ".htm", ".html", ".xhtml", ".epub"
    )
    /**
     * Holds every network subscription so onDestroy can clear them all. It is assigned in onCreate
     * before any request can start.
     */
    private var compositeDisposable: CompositeDisposable? = null
    private var loadingDialog: AppCompatDialog? = null
    /**
     * Approval codes mapped to display labels. Insertion order is kept, so spinner position i
     * shows the i-th value and maps back to the i-th key.
     */
    private var approvalStatusHashMap: LinkedHashMap<String, String>? = null
    /**
     * The three role flags come from the stored profile type. isManager is only set as a side
     * effect of checkAdmin.
     */
    private var isAdmin = false
    private var isManager = false
    private var isTeacherEducator = false
    /**
     * The step-one form data; its actionType selects the upload, edit or new-version behaviour
     * throughout the activity.
     */
    private var uploadResource1DataModel: UploadResource1DataModel? = null
    /**
     * True when the caller passed earlier choices in "selectedData" that should prefill the upload
     * form.
     */
    private var haveSelectedData = false
    /**
     * Local copy of the subject catalogue; each item's isSelected flag mirrors its chip.
     */
    private var subjectListModel: ArrayList<SubjectListModel> = arrayListOf()
    /**
     * Ids of the checked subjects, rebuilt from subjectListModel after every chip change and
     * submitted as subjects[i].
     */
    private var selectedSubjectList = arrayListOf<Int>()
    private var accessibleRightListModel: ArrayList<AccessibleRightModel> = arrayListOf()
    /**
     * Ids of the checked accessible rights, rebuilt on every chip change and submitted as
     * user_type[i].
     */
    private var selectedAccessibleRightList = arrayListOf<String>()
    /**
     * Opaque tokens that tag each chooser request; fileSelected compares the action it receives
     * against them to know which slot the file fills.
     */
    private val aCoverImageAction = "qP4aHHENYa5dF36u"
    private val aPreviewImageAction = "nGqFV4DrL48dn77X"
    private val aMediaImageAction = "cE3a7TrmXCf4M8Yb"
    /**
     * Files picked for the three slots. They stay null until a file passes the type and size
     * checks, and only the cover is required for upload and new-version submits.
     */
    private var coverImageFile: File? = null
    private var previewImageFile: File? = null
    private var mediaImageFile: File? = null
    /**
     * Chips in the same order as their model lists, so a chip's index in these lists is the index
     * of its model.
     */
    private var chipSubjectList: ArrayList<Chip>? = null
    private var chipAccessibleRightList: ArrayList<Chip>? = null
    private var resourceFormatList: ArrayList<ResourceFormatListModel> = arrayListOf()
    /**
     * Built only when a format list is available. Position 0 is a prompt row and position n maps
     * to resourceFormatList[n - 1].
     */
    private var spinnerResourceFormat: Spinner? = null
    private var spinnerApprovalStatus: Spinner? = null
    /**
     * State returned on back press and restored on entry. It starts empty, so every field may be
     * null on a fresh upload.
     */
    private var uploadResource2DataModel = UploadResource2DataModel()

    /**
     * Builds the screen only when the intent has extras. Without them the content is hidden and an
     * error dialog is shown instead.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_resource2)
        // Created before any setup so later calls to compositeDisposable!! never see null.
        compositeDisposable = CompositeDisposable()
        // The empty key is the prompt row at position 0. A submit that keeps it sends an empty
        // approval_status (upload) or omits the field (edit and new version).
        approvalStatusHashMap = linkedMapOf(
            Pair("", getString(R.string.title_approval_status)),
            Pair("0", "Pending"),
            Pair("1", "Approved"),
            Pair("2", "Rejected")
        )

        setupToolbar()
        // The selectedData string is read as JSON into UploadResource2DataModel, in the same shape
        // onBackPressed writes with Gson.
        intent.extras?.run {
            uploadResource1DataModel = getParcelable("data")
            haveSelectedData = getBoolean("haveSelectedData")
            if (haveSelectedData) {
                val json = JSONObject(getString("selectedData"))
                uploadResource2DataModel =
                    Gson().fromJson<UploadResource2DataModel>(
                        json.toString(),
                        UploadResource2DataModel::class.java
                    )

            }
            // Runs last so the restored uploadResource2DataModel is in place before the views are
            // prefilled from it.
            setupViewClick()

        } ?: run {
            // Hiding main_content keeps the form from being used with no step-one data behind it.
            findViewById<CoordinatorLayout>(R.id.main_content).visibility = View.GONE
            MyDialogUty.showInfoDialog(
                this,
                null,
                "",
                "Error",
                "Error In pass data.",
                getString(android.R.string.yes)
            )
        }
    }

    /**
     * Wires the buttons and file slots, hides controls by role, prefills the form for the current
     * actionType, and then builds the chips and spinners from lists cached in Hawk.
     */
    private fun setupViewClick() {
        findViewById<LinearLayout>(R.id.ll1).setSafeOnClickListener {
            onBackPressed()
        }

        // Teacher educators cannot set publishing, approval, edit permission or featured state, so
        // those controls are removed from the layout.
        isTeacherEducator = checkTeacherEducator()
        if (isTeacherEducator) {
            findViewById<SwitchCompat>(R.id.switchPublishing).visibility = View.GONE
            findViewById<LinearLayoutCompat>(R.id.llApprovedStatus).visibility = View.GONE

            findViewById<SwitchCompat>(R.id.switchAllowEdit).visibility = View.GONE
            findViewById<SwitchCompat>(R.id.switchIsFeatured).visibility = View.GONE
        }

        // checkAdmin also sets isManager, so it must run before the edit branch below reads
        // isManager.
        isAdmin = checkAdmin()
        // The button checks the rules for the current action and submits only when they pass. Edit
        // and new version both submit through callNewVersionResource, which differ only in which
        // validator runs first.
        findViewById<AppCompatButton>(R.id.btnUploadResource).setSafeOnClickListener {
            when (uploadResource1DataModel?.actionType) {
                ResourceEnum.ResourceUpload.toString() -> {
                    if (!checkIsValidUploadResource()) {
                        return@setSafeOnClickListener
                    }
                    callUploadResource()
                }
                ResourceEnum.ResourceEdit.toString() -> {
                    if (!checkIsValidEditResource()) {
                        return@setSafeOnClickListener
                    }
                    callNewVersionResource()
                }
                ResourceEnum.ResourceNewVersion.toString() -> {
                    if (!checkIsValidNewVersionResource()) {
                        return@setSafeOnClickListener
                    }
                    callNewVersionResource()
                }
            }
        }

        // Each file slot asks for storage permission first, then opens a chooser tagged with that
        // slot's action token.
        findViewById<CardView>(R.id.cvCoverImage).setSafeOnClickListener {
            checkRunTimePermissionAndPerformAction(aCoverImageAction)
        }

        findViewById<CardView>(R.id.cvPreviewImage).setSafeOnClickListener {
            checkRunTimePermissionAndPerformAction(aPreviewImageAction)
        }

        findViewById<CardView>(R.id.cvMediaImage).setSafeOnClickListener {
            checkRunTimePermissionAndPerformAction(aMediaImageAction)
        }

        // Prefills the form. An upload restores the values saved by onBackPressed, while edit and
        // new version copy flags and file names from the existing resource in
        // uploadResource1DataModel.
        when (uploadResource1DataModel?.actionType) {
            ResourceEnum.ResourceUpload.toString() -> {
                if (isAdmin) {
                    findViewById<LinearLayoutCompat>(R.id.llIsLocked).visibility = View.VISIBLE
                }
                // A null list from the restored model becomes an empty list, so the chip setup and
                // validators always have a list to work with.
                selectedSubjectList =
                    if (uploadResource2DataModel.selectedSubjectList != null) uploadResource2DataModel.selectedSubjectList!!
                    else arrayListOf<Int>()
                selectedAccessibleRightList =
                    if (uploadResource2DataModel.selectedAccessibleRightList != null) uploadResource2DataModel.selectedAccessibleRightList!!
                    else arrayListOf<String>()

                // Each nullable Boolean from the restored model is treated as false when absent.
                findViewById<SwitchCompat>(R.id.switchAllowFeedBack).isChecked =
                    if (uploadResource2DataModel.allowFeedback != null) uploadResource2DataModel.allowFeedback!!
                    else false
                findViewById<SwitchCompat>(R.id.switchAllowDownload).isChecked =
                    if (uploadResource2DataModel.allowDownload != null) uploadResource2DataModel.allowDownload!!
                    else false
                findViewById<SwitchCompat>(R.id.switchAllowEdit).isChecked =
                    if (uploadResource2DataModel.allowEdit != null) uploadResource2DataModel.allowEdit!!
                    else false
                findViewById<SwitchCompat>(R.id.switchPublishing).isChecked =
                    if (uploadResource2DataModel.isPublishing != null) uploadResource2DataModel.isPublishing!!
                    else false
                findViewById<AppCompatRadioButton>(R.id.rbYes).isChecked =
                    if (uploadResource2DataModel.isLocked != null) uploadResource2DataModel.isLocked!!
                    else false
                findViewById<SwitchCompat>(R.id.switchIsFeatured).isChecked =
                    if (uploadResource2DataModel.isFeatured != null) uploadResource2DataModel.isFeatured!!
                    else false

                // Restored files are shown again, but only .jpg and .png paths are drawn by
                // Picasso. Other files keep their slot without a thumbnail.
                coverImageFile = uploadResource2DataModel.coverImageFile
                coverImageFile?.let {
                    if (it.path.endsWith(".jpg") or it.path.endsWith(".png")) {
                        Picasso.get().load(it)
                            .into(findViewById<AppCompatImageView>(R.id.ivCoverImage))
                    }
                }
                previewImageFile = uploadResource2DataModel.previewImageFile
                previewImageFile?.let {
                    findViewById<TextView>(R.id.tvPreviewImage).text = it.name
                    if (it.path.endsWith(".jpg") or it.path.endsWith(".png")) {
                        Picasso.get().load(it)
                            .into(findViewById<AppCompatImageView>(R.id.ivPreviewImage))
                    }
                }
                mediaImageFile = uploadResource2DataModel.mediaImageFile
                mediaImageFile?.let {
                    findViewById<TextView>(R.id.tvMediaImage).text = it.name
                    if (it.path.endsWith(".jpg") or it.path.endsWith(".png")) {
                        Picasso.get().load(it)
                            .into(findViewById<AppCompatImageView>(R.id.ivMediaImage))
                    }
                }
            }
            // For an edit, the existing resource's settings and file names fill the form. Files
            // stay null unless the user picks new ones, which is why edit validation does not
            // require a cover.
            ResourceEnum.ResourceEdit.toString() -> {
                if (isAdmin) {
                    findViewById<LinearLayoutCompat>(R.id.llIsLocked).visibility = View.VISIBLE
                }
                // A manager editing a resource with isLocked == 1 gets no approval control.
                // callNewVersionResource then also leaves approval_status out for that case.
                if (isManager) {
                    if (uploadResource1DataModel?.isLocked == 1) {
                        findViewById<LinearLayoutCompat>(R.id.llApprovedStatus)
                            ?.visibility = View.GONE
                    }
                }
                findViewById<AppCompatButton>(R.id.btnUploadResource).text =
                    resources.getString(R.string.upload_resource_edit_resource)
                // These flags are read with !!, so the step-one model must carry allowFeedBack,
                // allowDownload and allowEdit for edit and new version.
                if (uploadResource1DataModel?.allowFeedBack!!) {
                    findViewById<SwitchCompat>(R.id.switchAllowFeedBack).isChecked = true
                }
                if (uploadResource1DataModel?.allowDownload!!) {
                    findViewById<SwitchCompat>(R.id.switchAllowDownload).isChecked = true
                }
                if (uploadResource1DataModel?.allowEdit!!) {
                    findViewById<SwitchCompat>(R.id.switchAllowEdit).isChecked = true
                }
                if (uploadResource1DataModel?.published == 1) {
                    findViewById<SwitchCompat>(R.id.switchPublishing).isChecked = true
                }
                if (uploadResource1DataModel?.isFeatured == 1) {
                    findViewById<SwitchCompat>(R.id.switchIsFeatured).isChecked = true
                }
                if (uploadResource1DataModel?.isLocked == 1) {
                    findViewById<AppCompatRadioButton>(R.id.rbYes).isChecked = true
                }

                // Existing cover and preview URLs are loaded only when they are non-blank and end
                // in .jpg or .png. The text views show the raw value either way.
                if (!checkIsNull(uploadResource1DataModel?.coverImage)) {
                    if (uploadResource1DataModel?.coverImage?.endsWith(".jpg")!!) {
                        Picasso.get().load(uploadResource1DataModel?.coverImage)
                            .into(findViewById<AppCompatImageView>(R.id.ivCoverImage))
                    } else if (uploadResource1DataModel?.coverImage?.endsWith(".png")!!) {
                        Picasso.get().load(uploadResource1DataModel?.coverImage)
                            .into(findViewById<AppCompatImageView>(R.id.ivCoverImage))
                    }
                }
                // The label shows the stored cover path or URL string as it is, including null
                // when the field is absent.
                findViewById<TextView>(R.id.tvCoverImage).text =
                    uploadResource1DataModel?.coverImage

                if (!checkIsNull(uploadResource1DataModel?.previewFile)) {
                    if (uploadResource1DataModel?.previewFile?.endsWith(".jpg")!!) {
                        Picasso.get().load(uploadResource1DataModel?.previewFile)
                            .into(findViewById<AppCompatImageView>(R.id.ivPreviewImage))
                    } else if (uploadResource1DataModel?.previewFile?.endsWith(".png")!!) {
                        Picasso.get().load(uploadResource1DataModel?.previewFile)
                            .into(findViewById<AppCompatImageView>(R.id.ivPreviewImage))
                    }
                }
                findViewById<TextView>(R.id.tvPreviewImage).text =
                    uploadResource1DataModel?.previewFile

                if (!checkIsNull(uploadResource1DataModel?.mediaFile)) {
                    if (uploadResource1DataModel?.mediaFile?.endsWith(".jpg")!!) {
                        Picasso.get().load(uploadResource1DataModel?.mediaFile)
                            .into(findViewById<AppCompatImageView>(R.id.ivMediaImage))
                    } else if (uploadResource1DataModel?.mediaFile?.endsWith(".png")!!) {
                        Picasso.get().load(uploadResource1DataModel?.mediaFile)
                            .into(findViewById<AppCompatImageView>(R.id.ivMediaImage))
                    }
                }
                findViewById<TextView>(R.id.tvMediaImage).text =
                    uploadResource1DataModel?.mediaFile
            }
            // A new version copies only the permission flags and the cover and preview thumbnails.
            // Publishing, featured and lock state are left at their layout defaults.
            ResourceEnum.ResourceNewVersion.toString() -> {
                if (isAdmin) {
                    findViewById<LinearLayoutCompat>(R.id.llIsLocked).visibility = View.VISIBLE
                }
                findViewById<AppCompatButton>(R.id.btnUploadResource).text =
                    resources.getString(R.string.upload_resource_new_version)

                if (uploadResource1DataModel?.allowFeedBack!!) {
                    findViewById<SwitchCompat>(R.id.switchAllowFeedBack).isChecked = true
                }
                if (uploadResource1DataModel?.allowDownload!!) {
                    findViewById<SwitchCompat>(R.id.switchAllowDownload).isChecked = true
                }
                if (uploadResource1DataModel?.allowEdit!!) {
                    findViewById<SwitchCompat>(R.id.switchAllowEdit).isChecked = true
                }

                if (!checkIsNull(uploadResource1DataModel?.coverImage)) {
                    if (uploadResource1DataModel?.coverImage?.endsWith(".jpg")!!) {
                        Picasso.get().load(uploadResource1DataModel?.coverImage)
                            .into(findViewById<AppCompatImageView>(R.id.ivCoverImage))
                    } else if (uploadResource1DataModel?.coverImage?.endsWith(".png")!!) {
                        Picasso.get().load(uploadResource1DataModel?.coverImage)
                            .into(findViewById<AppCompatImageView>(R.id.ivCoverImage))
                    }
                }

                if (!checkIsNull(uploadResource1DataModel?.previewFile)) {
                    if (uploadResource1DataModel?.previewFile?.endsWith(".jpg")!!) {
                        Picasso.get().load(uploadResource1DataModel?.previewFile)
                            .into(findViewById<AppCompatImageView>(R.id.ivPreviewImage))
                    } else if (uploadResource1DataModel?.previewFile?.endsWith(".png")!!) {
                        Picasso.get().load(uploadResource1DataModel?.previewFile)
                            .into(findViewById<AppCompatImageView>(R.id.ivPreviewImage))
                    }
                }
            }
        }
        // Each Hawk lookup falls back to the activity's current, still empty list, so a missing
        // cache builds no chips or spinner for that section.
        setupSubject(Hawk.get(FilterEnum.FilterSubject.toString(), subjectListModel))
        setupAccessibleRight(Hawk.get(FilterEnum.AccessibleRight.toString(), accessibleRightListModel))
        setupResourceFormat(Hawk.get(FilterEnum.FilterResourceFormat.toString(), resourceFormatList))
        setupApprovalStatus()
    }

    /**
     * Copies the format catalogue, builds a spinner with a prompt row followed by one title per
     * format, preselects the prior format, and adds the spinner to llResourceFormat.
     */
    private fun setupResourceFormat(data: ArrayList<ResourceFormatListModel>) {
        resourceFormatList = arrayListOf()
        resourceFormatList.addAll(data)

        // With no formats available the spinner stays null; the validators then count it as no
        // format chosen and stop the submit, and onBackPressed skips it.
        if (resourceFormatList.size != 0) {
            val array = ArrayList<String>()
            array.add("Select Resource Format")
            for (item in resourceFormatList) {
                array.add("${MyApp.displayMyanmarFont(item.title)}")
            }

            spinnerResourceFormat = MyDynamicUty.createSpinner(
                context = this,
                params = MyDynamicUty.llLayoutParamsMatchWarp(),
                list = array,
                textColorRes = R.color.primary_text
            )

            // The spinner index is one more than the list index because of the prompt row. If no
            // id matches, index stays 0 and the first real format (position 1) is selected.
            when (uploadResource1DataModel?.actionType) {
                ResourceEnum.ResourceUpload.toString() -> {
                    // For an upload the comparison is an exact match between the format id and the
                    // string saved by onBackPressed.
                    if (uploadResource2DataModel.resourceFormat!!.isNotEmpty()) {
                        var index = 0
                        resourceFormatList.forEachIndexed { i, resourceItem ->
                            if (resourceItem.id == (uploadResource2DataModel.resourceFormat)) {
                                index = i
                            }
                        }
                        spinnerResourceFormat?.setSelection(index + 1)
                    }
                }
                // Edit and new version compare the stored resourceFormat to each id as lowercase
                // strings. For example, stored "PDF" matches an id whose string form is "pdf".
                ResourceEnum.ResourceEdit.toString(), ResourceEnum.ResourceNewVersion.toString() -> {
                    if (!checkIsNull(uploadResource1DataModel?.resourceFormat)) {
                        var index = 0
                        resourceFormatList.forEachIndexed { i, resourceItem ->
                            if ("${resourceItem.id}".toLowerCase() == "${uploadResource1DataModel?.resourceFormat}".toLowerCase()) {
                                index = i
                            }
                        }
                        spinnerResourceFormat?.setSelection(index + 1)
                    }
                }
            }

            // The spinner is built in code and only becomes visible once it is added to this
            // container.
            findViewById<LinearLayoutCompat>(R.id.llResourceFormat)?.run {
                addView(spinnerResourceFormat)
            }
        }
    }

    /**
     * Fills the approval spinner from the map values in insertion order, preselects the prior
     * status, and adds the spinner to llApprovedStatus even if that container is hidden.
     */
    private fun setupApprovalStatus() {
        val array = ArrayList<String>()
        // Only the labels are shown; submit code maps the chosen label back to its key by
        // searching the map values.
        for ((_, value) in approvalStatusHashMap!!) {
            array.add(value)
        }
        spinnerApprovalStatus = MyDynamicUty.createSpinner(
            context = this,
            params = MyDynamicUty.llLayoutParamsMatchWarp(),
            list = array,
            textColorRes = R.color.primary_text
        )
        // Only upload and edit preselect a status. New version leaves the spinner on the prompt
        // row, which callNewVersionResource treats as no approval_status to send.
        when (uploadResource1DataModel?.actionType) {
            ResourceEnum.ResourceUpload.toString() -> {
                // The restored value is a display label (onBackPressed saves selectedItem), so it
                // is matched against the labels. For example, "Approved" is at index 2.
                if (uploadResource2DataModel.approvedStatus != null) {
                    var index = 0
                    array.forEachIndexed { i, s ->
                        if (s == uploadResource2DataModel.approvedStatus) {
                            index = i
                        }
                    }
                    spinnerApprovalStatus?.setSelection(index)
                }
            }
            // Edit matches the resource's approvalStatus against the keys. For example,
            // approvalStatus 2 matches key "2" at index 3, which shows "Rejected". With no match,
            // the prompt at index 0 stays selected.
            ResourceEnum.ResourceEdit.toString() -> {
                if (!checkIsNull(uploadResource1DataModel?.resourceFormat)) {
                    var index = 0
                    // The key set iterates in insertion order, so key index i equals spinner
                    // position i.
                    approvalStatusHashMap!!.keys.forEachIndexed { i, key ->
                        if (key == "${uploadResource1DataModel?.approvalStatus}") {
                            index = i
                        }
                    }
                    spinnerApprovalStatus?.setSelection(index)
                }
            }
        }

        // Added after selection is set so the spinner first appears with the preselected row.
        findViewById<LinearLayoutCompat>(R.id.llApprovedStatus)?.run {
            addView(spinnerApprovalStatus)
        }
    }

    /**
     * Requests read and write storage together. The chooser for the given slot opens only if both
     * are granted; otherwise a toast is shown.
     */
    private fun checkRunTimePermissionAndPerformAction(action: String) {
        RxPermissions(this)
            .request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .subscribe { granted ->
                if (granted) {
                    // Maps the slot token to its chooser. An unknown token does nothing.
                    when (action) {
                        aCoverImageAction -> {
                            getCoverImageFile()
                        }
                        aPreviewImageAction -> {
                            getPreviewImageFile()
                        }
                        aMediaImageAction -> {
                            getMediaImageFile()
                        }
                    }
                } else {
                    Toast.makeText(this, "permission not granted", Toast.LENGTH_LONG).show()
                }
            }
    }

    /**
     * Opens the file chooser for one slot. The same activity is the listener for all three, told
     * apart by the action token.
     */
    private fun getCoverImageFile() {
        MyFileChooser(this, "Please Choose File", aCoverImageAction)
            .setFileListener(this)
            .showDialog()
    }

    private fun getPreviewImageFile() {
        MyFileChooser(this, "Please Choose File", aPreviewImageAction)
            .setFileListener(this)
            .showDialog()
    }

    private fun getMediaImageFile() {
        MyFileChooser(this, "Please Choose File", aMediaImageAction)
            .setFileListener(this)
            .showDialog()
    }

    /**
     * Receives a chosen file, checks extension and size for its slot, and only then stores it,
     * shows its name and draws a thumbnail. Rejected files leave the slot as it was.
     */
    override fun fileSelected(file: File?, action: String?) {
        // Size is whole megabytes by integer division, so the fraction is dropped. For example,
        // 2,990,000 bytes gives 2919 KB and then 2 MB, which still passes the 2 MB limit.
        file?.let { it ->
            val size = it.length() / 1024 / 1024//MB
            when (action) {
                // The cover must have an image extension and fit maxUploadImageSize.
                aCoverImageAction -> {
                    if (checkSupportImageType(it.path)) {
                        if (size <= maxUploadImageSize) {
                            coverImageFile = it
                            findViewById<TextView>(R.id.tvCoverImage).text = it.name
                            Picasso.get().load(it)
                                .into(findViewById<AppCompatImageView>(R.id.ivCoverImage))
                        } else {
                            MyApp.showToast("Exceeding Maximum File Size(${maxUploadImageSize} MB). Please Try Again.")
                        }
                    } else {
                        MyApp.showToast("Cover Image Format not valid!\nSupport format are ${supportImageType.joinToString(", ")}")
                    }
                }
                // The preview accepts any media extension but uses the image size limit.
                aPreviewImageAction -> {
                    if (checkIfFileHasExtension(it.path)) {
                        if (size <= maxUploadImageSize) {
                            previewImageFile = it
                            findViewById<TextView>(R.id.tvPreviewImage).text = it.name
                            Picasso.get().load(it)
                                .into(findViewById<AppCompatImageView>(R.id.ivPreviewImage))
                        } else {
                            MyApp.showToast("Exceeding Maximum File Size(${maxUploadImageSize} MB). Please Try Again.")
                        }
                    } else {
                        MyApp.showToast("Preview Format not valid!\nSupport format are ${supportMediaType.joinToString(", ")}")
                    }
                }
                // The media slot uses the larger file limit. Non-jpg/png files show the 16:9
                // placeholder instead of a thumbnail.
                aMediaImageAction -> {
                    if (checkIfFileHasExtension(it.path)) {
                        if (size <= maxUploadFileSize) {
                            mediaImageFile = it
                            findViewById<TextView>(R.id.tvMediaImage).text = it.name
                            if ((it.path.endsWith(".jpg") or it.path.endsWith(".png"))) {
                                Picasso.get().load(it)
                                    .into(findViewById<AppCompatImageView>(R.id.ivMediaImage))
                            } else {
                                Picasso.get().load(R.drawable.placeholder_16_9)
                                    .into(findViewById<AppCompatImageView>(R.id.ivMediaImage))
                            }
                        } else {
                            MyApp.showToast("Exceeding Maximum File Size(${maxUploadFileSize} MB). Please Try Again.")
                        }
                    } else {
                        MyApp.showToast("Media Format not valid!\nSupport format are ${supportMediaType.joinToString(", ")}")
                    }
                }
            }
        }
    }

    /**
     * Uses the layout toolbar with an empty title. Its up arrow goes through onBackPressed so the
     * form state is returned to the caller.
     */
    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Copies the subject catalogue, marks the prior selection, inflates one chip per subject into
     * a chip group, and adds the group to llSubject.
     */
    private fun setupSubject(data: ArrayList<SubjectListModel>) {
        subjectListModel = arrayListOf()
        subjectListModel.addAll(data)
        chipSubjectList = arrayListOf()
        if (subjectListModel.size != 0) {
            val llSubject = MyDynamicUty.filterChipGroup(
                context = this,
                marginLeft = 0f,
                marginTop = 0f,
                marginRight = 0f,
                marginBottom = 0f
            )
            // Finds the changed chip's model by matching chip ids to positions in chipSubjectList,
            // then rebuilds selectedSubjectList from every isSelected flag. The list therefore
            // follows catalogue order and holds each id at most once.
            val chipOnCheckListener =
                CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
                    chipSubjectList?.forEachIndexed { index, chip ->
                        if (chip.id == compoundButton.id) {
                            subjectListModel[index].isSelected = isChecked
                        }
                    }

                    selectedSubjectList = arrayListOf()
                    subjectListModel.forEach {
                        if (it.isSelected) it.id?.run { selectedSubjectList.add(this) }
                    }
                }
            // Upload marks subjects from the restored selectedSubjectList. Edit and new version
            // mark them from the resource's subject strings, which must parse with toInt.
            when (uploadResource1DataModel?.actionType) {
                ResourceEnum.ResourceUpload.toString() -> {
                    selectedSubjectList.sort()
                    for (item in selectedSubjectList) {
                        for (subjectItem in subjectListModel) {
                            if (subjectItem.id == item) {
                                subjectItem.isSelected = true
                            }
                        }
                    }
                }
                ResourceEnum.ResourceEdit.toString(), ResourceEnum.ResourceNewVersion.toString() -> {
                    uploadResource1DataModel?.subject?.sort()
                    uploadResource1DataModel?.subject?.forEach {
                        for (subjectItem in subjectListModel) {
                            if (subjectItem.id == it.toInt()) {
                                subjectItem.isSelected = true
                            }
                        }
                    }

                    // Rebuilt from the flags so that ids on the resource but missing from the
                    // catalogue are dropped from the selection.
                    selectedSubjectList = arrayListOf()
                    subjectListModel.forEach {
                        if (it.isSelected) it.id?.run { selectedSubjectList.add(this) }
                    }
                }
            }

            // Each chip's check state is set before its listener is attached, so prefilling does
            // not run the listener or change selectedSubjectList.
            subjectListModel.forEach {
                val chipSubject = (LayoutInflater.from(this)
                    .inflate(R.layout.my_chip, null) as Chip).apply {
                    text = it.title
                    llSubject?.addView(this)
                    chipSubjectList?.add(this)
                    if (it.isSelected)
                        isChecked = true
                    setOnCheckedChangeListener(chipOnCheckListener)
                }
            }
            findViewById<LinearLayoutCompat>(R.id.llSubject)?.run {
                addView(llSubject)
            }
        }
    }

    /**
     * Same flow as setupSubject for accessible rights, plus role-based chips that are forced on
     * and locked during an upload.
     */
    private fun setupAccessibleRight(data: ArrayList<AccessibleRightModel>) {
        accessibleRightListModel = arrayListOf()
        accessibleRightListModel.addAll(data)
        chipAccessibleRightList = arrayListOf()
        if (accessibleRightListModel.size != 0) {
            val llAccessibleRight = MyDynamicUty.filterChipGroup(
                context = this,
                marginLeft = 0f,
                marginTop = 0f,
                marginRight = 0f,
                marginBottom = 0f
            )
            // Locates the model by chip id within chipAccessibleRightList and rebuilds
            // selectedAccessibleRightList from every isSelected flag.
            val chipOnCheckListener =
                CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
                    chipAccessibleRightList?.forEachIndexed { index, chip ->
                        if (chip.id == compoundButton.id) {
                            accessibleRightListModel[index].isSelected = isChecked
                        }
                    }

                    selectedAccessibleRightList = arrayListOf()
                    accessibleRightListModel.forEach {
                        if (it.isSelected) {
                            it.id?.run { selectedAccessibleRightList.add(this) }
                        }
                    }
                }
            // Upload restores the previous selection. Edit and new version take the resource's
            // accessibleRight ids and keep only those present in the catalogue.
            when (uploadResource1DataModel?.actionType) {
                ResourceEnum.ResourceUpload.toString() -> {
                    selectedAccessibleRightList.sort()
                    for (item in selectedAccessibleRightList) {
                        for (accessibleRight in accessibleRightListModel) {
                            if (item == accessibleRight.id) {
                                accessibleRight.isSelected = true
                            }
                        }
                    }
                }
                ResourceEnum.ResourceEdit.toString(), ResourceEnum.ResourceNewVersion.toString() -> {
                    uploadResource1DataModel?.accessibleRight?.sort()
                    uploadResource1DataModel?.accessibleRight?.forEach {
                        for (accessibleRight in accessibleRightListModel) {
                            if (it == accessibleRight.id) {
                                accessibleRight.isSelected = true
                            }
                        }
                    }

                    selectedAccessibleRightList = arrayListOf()
                    accessibleRightListModel.forEach {
                        if (it.isSelected) it.id?.run { selectedAccessibleRightList.add(this) }
                    }
                }
            }

            // Prefilled chips are checked before the listener is attached, but the role chips
            // below are checked after it, so forcing them also updates
            // selectedAccessibleRightList.
            accessibleRightListModel.forEach {
                val chipAccessibleRight = (LayoutInflater.from(this)
                    .inflate(R.layout.my_chip, null) as Chip).apply {
                    text = it.title
                    llAccessibleRight?.addView(this)
                    chipAccessibleRightList?.add(this)
                    if (it.isSelected)
                        isChecked = true
                    setOnCheckedChangeListener(chipOnCheckListener)
                    // During an upload, chips are matched by lowercase title. An admin gets
                    // "admin" forced; a manager gets "admin" and "manager"; a teacher_educator
                    // gets those two plus "teacher educator". Forced chips cannot be unchecked.
                    if (uploadResource1DataModel?.actionType == ResourceEnum.ResourceUpload.toString()) {
                        // The stored profile type is compared here without lowercasing, unlike
                        // checkAdmin and checkTeacherEducator.
                        val data = Hawk.get("LJKW4nDrCnkfjQKD", MeModel())
                        if (data.data?.type == "admin") {
                            if (text.toString().toLowerCase() == "admin") {
                                isChecked = true
                                disableClick(this)
                            }
                        } else if (data.data?.type == "manager") {
                            if (text.toString().toLowerCase() == "admin") {
                                isChecked = true
                                disableClick(this)
                            } else if (text.toString().toLowerCase() == "manager") {
                                isChecked = true
                                disableClick(this)
                            }
                        } else if (data.data?.type == "teacher_educator") {
                            if (text.toString().toLowerCase() == "admin") {
                                isChecked = true
                                disableClick(this)
                            } else if (text.toString().toLowerCase() == "manager") {
                                isChecked = true
                                disableClick(this)
                            } else if (text.toString().toLowerCase() == "teacher educator") {
                                isChecked = true
                                disableClick(this)
                            }
                        }
                    }
                }
            }
            findViewById<LinearLayoutCompat>(R.id.llAccessibleRight)?.run {
                addView(llAccessibleRight)
            }
        }
    }

    /**
     * Turns a view off for both enable state and clicks, used for chips the current role must keep
     * checked.
     */
    private fun disableClick(view: View) {
        view.isEnabled = false
        view.isClickable = false
    }

    /**
     * Upload rules, checked in order: at least one subject, at least one accessible right, a
     * format chosen and a cover image. The first failure shows a toast, scrolls to that section
     * and stops the submit.
     */
    private fun checkIsValidUploadResource(): Boolean {

        if (selectedSubjectList.size == 0) {
            MyApp.showToast("Please select Subjects.")
            findViewById<NestedScrollView>(R.id.nsv).scrollTo(
                0,
                findViewById<TextView>(R.id.tvSubject).top
            )
            return false
        }
        if (selectedAccessibleRightList.size == 0) {
            MyApp.showToast("Please select Accessible Right.")
            findViewById<NestedScrollView>(R.id.nsv)
                .scrollTo(0, findViewById<TextView>(R.id.tvAccessibleRight).top)
            return false
        }

        // A format list that failed to load leaves no spinner, which counts as no format chosen.
        spinnerResourceFormat.let {
            if ((it?.selectedItemPosition ?: 0) == 0) {
                MyApp.showToast("Please select Resource Format")
                (it?.selectedView as? TextView)?.error = ""
                findViewById<NestedScrollView>(R.id.nsv)
                    .scrollTo(0, findViewById<LinearLayoutCompat>(R.id.llResourceFormat).top)
                return false
            }
        }
        // A cover is required here because callUploadResource reads coverImageFile with !!.
        if (coverImageFile == null) {
            MyApp.showToast("Please select Upload Cover Image.")
            findViewById<NestedScrollView>(R.id.nsv)
                .scrollTo(0, findViewById<LinearLayout>(R.id.llPreviewAndMedia).top)
            return false
        }

        return true
    }

    /**
     * Edit rules are the upload rules without the cover check, since an edit can keep the existing
     * cover.
     */
    private fun checkIsValidEditResource(): Boolean {
        if (selectedSubjectList.size == 0) {
            MyApp.showToast("Please select Subjects.")
            findViewById<NestedScrollView>(R.id.nsv).scrollTo(
                0,
                findViewById<TextView>(R.id.tvSubject).top
            )
            return false
        }
        if (selectedAccessibleRightList.size == 0) {
            MyApp.showToast("Please select Accessible Right.")
            findViewById<NestedScrollView>(R.id.nsv)
                .scrollTo(0, findViewById<TextView>(R.id.tvAccessibleRight).top)
            return false
        }
        // A format list that failed to load leaves no spinner, which counts as no format chosen.
        spinnerResourceFormat.let {
            if ((it?.selectedItemPosition ?: 0) == 0) {
                MyApp.showToast("Please select Resource Format")
                (it?.selectedView as? TextView)?.error = ""
                findViewById<NestedScrollView>(R.id.nsv)
                    .scrollTo(0, findViewById<LinearLayoutCompat>(R.id.llResourceFormat).top)
                return false
            }
        }

        return true
    }

    /**
     * New-version rules are the same as the upload rules, including the required cover image.
     */
    private fun checkIsValidNewVersionResource(): Boolean {
        if (selectedSubjectList.size == 0) {
            MyApp.showToast("Please select Subjects.")
            findViewById<NestedScrollView>(R.id.nsv).scrollTo(
                0,
                findViewById<TextView>(R.id.tvSubject).top
            )
            return false
        }
        if (selectedAccessibleRightList.size == 0) {
            MyApp.showToast("Please select Accessible Right.")
            findViewById<NestedScrollView>(R.id.nsv)
                .scrollTo(0, findViewById<TextView>(R.id.tvAccessibleRight).top)
            return false
        }
        // A format list that failed to load leaves no spinner, which counts as no format chosen.
        spinnerResourceFormat.let {
            if ((it?.selectedItemPosition ?: 0) == 0) {
                MyApp.showToast("Please select Resource Format")
                (it?.selectedView as? TextView)?.error = ""
                findViewById<NestedScrollView>(R.id.nsv)
                    .scrollTo(0, findViewById<LinearLayoutCompat>(R.id.llResourceFormat)!!.top)
                return false
            }
        }
        if (coverImageFile == null) {
            MyApp.showToast("Please select Upload Cover Image.")
            findViewById<NestedScrollView>(R.id.nsv)
                .scrollTo(0, findViewById<LinearLayout>(R.id.llPreviewAndMedia).top)
            return false
        }

        return true
    }

    /**
     * True when the path ends with any entry of supportImageType. The first match returns early.
     */
    private fun checkSupportImageType(path: String): Boolean {
        for (item in supportImageType) {
            if (path.endsWith(item)) {
                return true
            }
        }
        return false
    }

    /**
     * True when the path ends with any entry of supportMediaType. A path with no listed suffix
     * returns false.
     */
    private fun checkIfFileHasExtension(path: String): Boolean {
        for (item in supportMediaType) {
            if (path.endsWith(item)) {
                return true
            }
        }
        return false
    }

    /**
     * Builds the multipart create request from the step-one fields and the current controls, shows
     * a loading dialog, and sends it. On success it closes with RESULT_OK and opens the
     * related-resource list for the new id.
     */
    private fun callUploadResource() {
        // Preview and media parts stay null when no file was chosen, and are passed to the service
        // as null parts.
        val uArrayPreviewImage = previewImageFile?.let {
            val requestBody = RequestBody.create(MediaType.parse("image/*"), it)
            MultipartBody.Part.createFormData("previews", it.name, requestBody)
        }
        val uArrayMediaImage = mediaImageFile?.let {
            val requestBody = RequestBody.create(MediaType.parse("file/*"), it)
            MultipartBody.Part.createFormData("full_version_files", it.name, requestBody)
        }
        // Safe to dereference only because checkIsValidUploadResource rejects a null cover before
        // this runs.
        val coverImageRequestBody = RequestBody.create(MediaType.parse("image/*"), coverImageFile!!)
        val coverImage =
            MultipartBody.Part.createFormData("cover_image", coverImageFile?.name, coverImageRequestBody)

        // Text fields become form parts. Fields from step one go through MyApp.convertToUniFont,
        // and a null field is sent as the text "null" through string interpolation.
        val map: MutableMap<String, RequestBody> = mutableMapOf()
        map["title"] = createPartFromString(
            MyApp.convertToUniFont("${uploadResource1DataModel?.title}")
        )
        map["strand"] = createPartFromString(
            MyApp.convertToUniFont("${uploadResource1DataModel?.strand}")
        )
        map["sub_strand"] = createPartFromString(
            MyApp.convertToUniFont("${uploadResource1DataModel?.subStrand}")
        )
        map["lesson"] = createPartFromString(
            MyApp.convertToUniFont("${uploadResource1DataModel?.lesson}")
        )
        map["author"] = createPartFromString(
            MyApp.convertToUniFont("${uploadResource1DataModel?.author}")
        )
        map["publisher"] = createPartFromString(
            MyApp.convertToUniFont("${uploadResource1DataModel?.publisher}")
        )
        map["publishing_year"] = createPartFromString(
            "${uploadResource1DataModel?.publishingYear}"
        )
        map["publishing_month"] = createPartFromString(
            "${uploadResource1DataModel?.publishingMonth}"
        )
        map["license_id"] = createPartFromString(
            "${uploadResource1DataModel?.licenseId}"
        )
        map["description"] = createPartFromString(
            MyApp.convertToUniFont("${uploadResource1DataModel?.description}")
        )
        // Array fields use indexed keys. For example, two years become suitable_for_ec_year[0] and
        // suitable_for_ec_year[1].
        uploadResource1DataModel?.suitableYear?.forEachIndexed { index, s ->
            map["suitable_for_ec_year[${index}]"] = createPartFromString(s)
        }
        // An empty user_type part is sent alongside the indexed user_type[i] parts built below.
        map["user_type"] = createPartFromString("")
        map["keywords[]"] = createPartFromString(
            MyApp.convertToUniFont("${uploadResource1DataModel?.keywords}")
        )
        map["url"] = createPartFromString("${uploadResource1DataModel?.url}")
        // Spinner position 0 is the prompt row, so position - 1 indexes resourceFormatList.
        // Validation rejects position 0 and a missing spinner before this runs.
        map["resource_format"] =
            createPartFromString("${resourceFormatList[spinnerResourceFormat!!.selectedItemPosition - 1].id}")
        map["additional_information"] = createPartFromString(
            MyApp.convertToUniFont("${uploadResource1DataModel?.additionalInfo}")
        )
        // For example, the selection ["admin", "manager"] becomes user_type[0]=admin and
        // user_type[1]=manager.
        selectedAccessibleRightList.forEachIndexed { index, s ->
            map["user_type[${index}]"] = createPartFromString(s)
        }
        // Subject ids go as text in catalogue order. For example, [3, 7] becomes subjects[0]=3 and
        // subjects[1]=7.
        selectedSubjectList.forEachIndexed { index, i ->
            map["subjects[${index}]"] = createPartFromString("$i")
        }
        // Switch states are sent as "1" or "0".
        map["allow_download"] =
            if (findViewById<SwitchCompat>(R.id.switchAllowDownload).isChecked) createPartFromString(
                "1"
            ) else createPartFromString(
                "0"
            )
        map["allow_edit"] =
            if (findViewById<SwitchCompat>(R.id.switchAllowEdit).isChecked) createPartFromString(
                "1"
            ) else createPartFromString(
                "0"
            )
        map["allow_feedback"] =
            if (findViewById<SwitchCompat>(R.id.switchAllowFeedBack).isChecked) createPartFromString(
                "1"
            ) else createPartFromString(
                "0"
            )
        // Finds the key whose label equals the selected row. The prompt row maps to key "", so an
        // unchosen status is sent as an empty string.
        var approvalStatus = ""
        for ((key, value) in approvalStatusHashMap!!) {
            if (value == "${spinnerApprovalStatus?.selectedItem}") {
                approvalStatus = key
            }
        }
        map["published"] =
            if (findViewById<SwitchCompat>(R.id.switchPublishing).isChecked) createPartFromString(
                "1"
            ) else createPartFromString(
                "0"
            )
        map["is_featured"] =
            if (findViewById<SwitchCompat>(R.id.switchIsFeatured).isChecked) createPartFromString(
                "1"
            ) else createPartFromString(
                "0"
            )
        map["approval_status"] = createPartFromString(approvalStatus)
        // is_locked is sent only by admins, the only role shown the lock control in the edit and
        // upload branches.
        if (isAdmin) {
            map["is_locked"] =
                createPartFromString(if (findViewById<AppCompatRadioButton>(R.id.rbYes).isChecked) "1" else "0")
        }

        // Any dialog already showing is dismissed before a new one is assigned, so a repeated
        // submit does not leave an old dialog open.
        loadingDialog?.dismiss()
        loadingDialog = MyDialogUty.showLoadingDialog(this)
        // Accept and locale headers always go out. The authorization headers are added only when
        // isGuest() is false.
        val headerMap = mutableMapOf<String, String>()
        headerMap.putAll(acceptH)
        if (!isGuest()) {
            headerMap.putAll(authorizationH)
        }
        headerMap.putAll(xAppLocaleH)
        // Runs on the io scheduler and delivers on the main thread. doFinally dismisses the dialog
        // after success or error.
        compositeDisposable!!.add(
            myApiService.callUploadResource(headerMap, map, coverImage, uArrayPreviewImage, uArrayMediaImage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    loadingDialog?.dismiss()

                }.subscribe(
                    {
                        // The result is set before finish so the caller sees RESULT_OK. The
                        // related list is then started with the id from the response data.
                        MyApp.showToast("Upload Resource Success")
                        val intent = Intent()
                        setResult(RESULT_OK, intent)
                        finish()

                        startActivity(
                            Intent(this@UploadResource2Activity, ResourceRelatedListActivity::class.java)
                                .putExtra("id", it.data?.id)
                        )
                    },
                    {
                        // Starts from the exception message, which the 422 handling below may
                        // replace.
                        var message: String? = it.message
                        // Only HTTP 422 responses are parsed for field errors. A body that is not
                        // the expected JSON keeps the exception's message.
                        if (it is HttpException && it.response()?.code() == 422) {
                            val errorBody = it.response()?.errorBody()
                            val uploadResourceErrorModel = runCatching {
                                val json = JSONObject(errorBody?.string())
                                val gsonBuilder = GsonBuilder().create()
                                gsonBuilder.fromJson(
                                    json.toString(),
                                    UploadResourceErrorModel::class.java
                                )
                            }.getOrNull()
                            uploadResourceErrorModel?.message?.run { message = this }
                            // The first cover-image error is appended only when there is one.
                            if (!uploadResourceErrorModel?.errors?.coverImage.isNullOrEmpty()) {
                                message = message.toString().plus("\n")
                                    .plus(uploadResourceErrorModel?.errors?.coverImage?.get(0))
                            }
                        }
                        MyDialogUty.showInfoDialog(
                            this,
                            null,
                            "",
                            "Error",
                            message.toString(),
                            getString(android.R.string.yes)
                        )
                    }
                )
        )
    }

    /**
     * Reads the stored profile and compares its lowercased type. A missing profile falls back to
     * an empty MeModel and gives false.
     */
    private fun checkTeacherEducator(): Boolean {
        val data = Hawk.get("LJKW4nDrCnkfjQKD", MeModel())
        val type = data.data?.type?.toLowerCase()
        return type == "teacher_educator"
    }

    /**
     * Besides returning the admin check, this also sets isManager from the same stored profile.
     */
    private fun checkAdmin(): Boolean {
        val data = Hawk.get("LJKW4nDrCnkfjQKD", MeModel())
        checkManager(data)
        val type = data.data?.type?.toLowerCase()
        return type == "admin"
    }

    /**
     * Sets isManager as a side effect and returns nothing.
     */
    private fun checkManager(data: MeModel) {
        val type = data.data?.type?.toLowerCase()
        isManager = type == "manager"
    }

    /**
     * Sends the edit or new-version request for resourceId with the same text fields as an upload,
     * plus _method=PUT. The cover is optional, and the approval status is sent only in certain
     * cases. On success it returns the id with RESULT_OK and opens the related list.
     */
    private fun callNewVersionResource() {
        val uArrayPreviewImage = previewImageFile?.let {
            val requestBody = RequestBody.create(MediaType.parse("image/*"), it)
            MultipartBody.Part.createFormData("previews", it.name, requestBody)
        }

        val uArrayMediaImage = mediaImageFile?.let {
            val requestBody = RequestBody.create(MediaType.parse("file/*"), it)
            MultipartBody.Part.createFormData("full_version_files", it.name, requestBody)
        }
        // Unlike callUploadResource, the cover part may be null here, which lets an edit keep the
        // existing cover.
        val coverImage = coverImageFile?.let {
            val requestBody = RequestBody.create(MediaType.parse("image/*"), it)
            MultipartBody.Part.createFormData("cover_image", it.name, requestBody)
        }
        val map: MutableMap<String, RequestBody> = mutableMapOf()
        map["title"] = createPartFromString(MyApp.convertToUniFont("${uploadResource1DataModel?.title}"))
        map["strand"] = createPartFromString(MyApp.convertToUniFont("${uploadResource1DataModel?.strand}"))
        map["sub_strand"] = createPartFromString(MyApp.convertToUniFont("${uploadResource1DataModel?.subStrand}"))
        map["lesson"] = createPartFromString(MyApp.convertToUniFont("${uploadResource1DataModel?.lesson}"))
        map["author"] = createPartFromString(MyApp.convertToUniFont("${uploadResource1DataModel?.author}"))
        map["publisher"] = createPartFromString(MyApp.convertToUniFont("${uploadResource1DataModel?.publisher}"))
        map["publishing_year"] =
            createPartFromString("${uploadResource1DataModel?.publishingYear}")
        map["publishing_month"] =
            createPartFromString("${uploadResource1DataModel?.publishingMonth}")

        map["license_id"] =
            createPartFromString("${uploadResource1DataModel?.licenseId}")
        map["description"] = createPartFromString(MyApp.convertToUniFont("${uploadResource1DataModel?.description}"))
        uploadResource1DataModel?.suitableYear?.forEachIndexed { index, s ->
            map["suitable_for_ec_year[$index]"] = createPartFromString(s)
        }
        map["user_type"] = createPartFromString("")
        map["keywords[]"] = createPartFromString(MyApp.convertToUniFont("${uploadResource1DataModel?.keywords}"))
        map["url"] = createPartFromString("${uploadResource1DataModel?.url}")
        // Validation has already rejected position 0 and a missing spinner, so position - 1 is a
        // valid list index.
        map["resource_format"] =
            createPartFromString("${resourceFormatList[spinnerResourceFormat!!.selectedItemPosition - 1].id}")
        map["additional_information"] = createPartFromString(MyApp.convertToUniFont("${uploadResource1DataModel?.additionalInfo}"))
        selectedAccessibleRightList.forEachIndexed { index, s ->
            map["user_type[$index]"] = createPartFromString(s)
        }
        selectedSubjectList.forEachIndexed { index, i ->
            map["subjects[$index]"] = createPartFromString("$i")

        }
        map["allow_download"] =
            if (findViewById<SwitchCompat>(R.id.switchAllowDownload).isChecked) createPartFromString("1") else createPartFromString(
                "0"
            )
        map["allow_edit"] =
            if (findViewById<SwitchCompat>(R.id.switchAllowEdit).isChecked) createPartFromString("1") else createPartFromString(
                "0"
            )
        map["allow_feedback"] =
            if (findViewById<SwitchCompat>(R.id.switchAllowFeedBack).isChecked) createPartFromString("1") else createPartFromString(
                "0"
            )
        // This text part rides along with the multipart body sent by callNewVersionResource.
        map["_method"] = createPartFromString("PUT")
        // is_locked is only sent by admins, as in callUploadResource.
        if (isAdmin) {
            map["is_locked"] =
                createPartFromString(if (findViewById<AppCompatRadioButton>(R.id.rbYes).isChecked) "1" else "0")
        }
        map["published"] =
            if (findViewById<SwitchCompat>(R.id.switchPublishing).isChecked) createPartFromString("1") else createPartFromString(
                "0"
            )
        // approval_status is left out when the prompt row is selected. Otherwise the key for the
        // selected label is looked up by value.
        if (spinnerApprovalStatus == null || spinnerApprovalStatus!!.selectedItemPosition != 0) {
            val approvedStatus = approvalStatusHashMap!!.filter { entry: Map.Entry<String, String> ->
                entry.value == spinnerApprovalStatus?.selectedItem
            }
            var approvalStatus: String = ""
            approvedStatus.keys.run {
                // A manager editing a resource with isLocked == 1 sends no approval_status,
                // matching the hidden approval control for that case. Other roles send the key of
                // the chosen label.
                if (isManager) {
                    if (!(uploadResource1DataModel != null && uploadResource1DataModel?.isLocked == 1)) {
                        approvalStatus = this.elementAt(0)
                        map["approval_status"] = createPartFromString(approvalStatus)
                    }
                } else {
                    approvalStatus = this.elementAt(0)
                    map["approval_status"] = createPartFromString(approvalStatus)
                }
            }
        }

        map["is_featured"] =
            if (findViewById<SwitchCompat>(R.id.switchIsFeatured).isChecked) createPartFromString("1") else createPartFromString(
                "0"
            )

        loadingDialog?.dismiss()
        loadingDialog = MyDialogUty.showLoadingDialog(this)
        val headerMap = mutableMapOf<String, String>()
        headerMap.putAll(acceptH)
        if (!isGuest()) {
            headerMap.putAll(authorizationH)
        }
        headerMap.putAll(xAppLocaleH)
        // resourceId falls back to 0 when the step-one model or its id is null.
        compositeDisposable!!.add(
            myApiService.callNewVersionResource(
                headerMap,
                map,
                coverImage,
                uArrayPreviewImage,
                uArrayMediaImage,
                uploadResource1DataModel?.resourceId ?: 0
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    loadingDialog?.dismiss()

                }.subscribe(
                    {
                        MyApp.showToast("Save Success")
                        val intent = Intent()
                        // The caller receives the same resource id it passed in, while the related
                        // list opens with the id from the response data.
                        intent.putExtra("id", uploadResource1DataModel?.resourceId ?: 0)
                        setResult(RESULT_OK, intent)
                        finish()

                        startActivity(
                            Intent(this@UploadResource2Activity, ResourceRelatedListActivity::class.java)
                                .putExtra("id", it.data?.id)
                        )
                    },
                    {
                        // Errors are handled as in callUploadResource: 422 bodies may supply a
                        // message and the first cover error, and everything else shows the
                        // exception message.
                        var message: String? = it.message
                        if (it is HttpException && it.response()?.code() == 422) {
                            val errorBody = it.response()?.errorBody()
                            val uploadResourceErrorModel = runCatching {
                                val json = JSONObject(errorBody?.string())
                                val gsonBuilder = GsonBuilder().create()
                                gsonBuilder.fromJson(
                                    json.toString(),
                                    UploadResourceErrorModel::class.java
                                )
                            }.getOrNull()
                            uploadResourceErrorModel?.message?.run { message = this }
                            if (!uploadResourceErrorModel?.errors?.coverImage.isNullOrEmpty()) {
                                message = message.toString().plus("\n")
                                    .plus(uploadResourceErrorModel?.errors?.coverImage?.get(0))
                            }
                        }
                        MyDialogUty.showInfoDialog(
                            this,
                            null,
                            "",
                            "Error",
                            message.toString(),
                            getString(android.R.string.yes)
                        )
                    }
                )
        )
    }

    /**
     * Builds a JSON body with the same fields as the multipart requests and sends it to
     * callEditResource for resourceId, with the content-type headers added. Success returns
     * RESULT_OK without opening another screen.
     */
    private fun callEditResource() {
        val jsonObject = JSONObject()
        jsonObject.put("title", MyApp.convertToUniFont("${uploadResource1DataModel?.title}"))
        jsonObject.put("strand", MyApp.convertToUniFont("${uploadResource1DataModel?.strand}"))
        jsonObject.put("sub_strand", MyApp.convertToUniFont("${uploadResource1DataModel?.subStrand}"))
        jsonObject.put("lesson", MyApp.convertToUniFont("${uploadResource1DataModel?.lesson}"))
        jsonObject.put("author", MyApp.convertToUniFont("${uploadResource1DataModel?.author}"))
        jsonObject.put("publisher", MyApp.convertToUniFont("${uploadResource1DataModel?.publisher}"))
        jsonObject.put("publishing_year", "${uploadResource1DataModel?.publishingYear}")
        jsonObject.put("publishing_month", "${uploadResource1DataModel?.publishingMonth}")
        jsonObject.put("license_id", "${uploadResource1DataModel?.licenseId}")
        jsonObject.put("description", MyApp.convertToUniFont("${uploadResource1DataModel?.description}"))
        val jaSuitableYear = JSONArray()
        uploadResource1DataModel?.suitableYear?.forEach {
            // Each suitable year must parse as an integer, or toInt throws before the request is
            // built.
            jaSuitableYear.put(it.toInt())
        }
        jsonObject.putOpt("suitable_for_ec_year", jaSuitableYear)
        jsonObject.put("keywords[]", MyApp.convertToUniFont("${uploadResource1DataModel?.keywords}"))
        jsonObject.put("url", "${uploadResource1DataModel?.url}")
        // Reads the spinner with !!, so this needs the format spinner built and a real format
        // (position 1 or more) selected.
        jsonObject.put(
            "resource_format",
            "${resourceFormatList[spinnerResourceFormat!!.selectedItemPosition - 1].id}"
        )
        jsonObject.put("additional_information", MyApp.convertToUniFont("${uploadResource1DataModel?.additionalInfo}"))
        val jaSelectedSubject = JSONArray()
        selectedSubjectList.forEach {
            jaSelectedSubject.put(it)
        }
        jsonObject.put("subjects", jaSelectedSubject)

        val jaSelectedAR = JSONArray()
        selectedAccessibleRightList.forEach {
            jaSelectedAR.put(it)
        }
        jsonObject.put("user_type", jaSelectedAR)
        jsonObject.put(
            "allow_download",
            if (findViewById<SwitchCompat>(R.id.switchAllowDownload).isChecked) "1" else "0"
        )
        jsonObject.put(
            "allow_edit",
            if (findViewById<SwitchCompat>(R.id.switchAllowEdit).isChecked) 1 else 0
        )
        jsonObject.put(
            "allow_feedback",
            if (findViewById<SwitchCompat>(R.id.switchAllowFeedBack).isChecked) "1" else "0"
        )

        loadingDialog?.dismiss()
        loadingDialog = MyDialogUty.showLoadingDialog(this)
        val headerMap = mutableMapOf<String, String>()
        headerMap.putAll(acceptH)
        headerMap.putAll(contentTypeH)
        if (!isGuest()) {
            headerMap.putAll(authorizationH)
        }
        headerMap.putAll(xAppLocaleH)
        // The JSON object is sent as a UTF-8 JSON body instead of form parts.
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            jsonObject.toString()
        )
        // The resource id falls back to 0 when it is missing; error handling matches the other two
        // requests.
        compositeDisposable!!.add(
            myApiService.callEditResource(headerMap, uploadResource1DataModel?.resourceId ?: 0, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    loadingDialog?.dismiss()

                }.subscribe(
                    {
                        MyApp.showToast("Edit Resource Success")
                        val intent = Intent()
                        setResult(RESULT_OK, intent)
                        finish()
                    },
                    {
                        var message: String? = it.message
                        if (it is HttpException && it.response()?.code() == 422) {
                            val errorBody = it.response()?.errorBody()
                            val uploadResourceErrorModel = runCatching {
                                val json = JSONObject(errorBody?.string())
                                val gsonBuilder = GsonBuilder().create()
                                gsonBuilder.fromJson(
                                    json.toString(),
                                    UploadResourceErrorModel::class.java
                                )
                            }.getOrNull()
                            uploadResourceErrorModel?.message?.run { message = this }
                            if (!uploadResourceErrorModel?.errors?.coverImage.isNullOrEmpty()) {
                                message = message.toString().plus("\n")
                                    .plus(uploadResourceErrorModel?.errors?.coverImage?.get(0))
                            }
                        }
                        MyDialogUty.showInfoDialog(
                            this,
                            null,
                            "",
                            "Error",
                            message.toString(),
                            getString(android.R.string.yes)
                        )
                    }
                )
        )
    }

    /**
     * Wraps a string as a form-data body so it can go in the multipart part map.
     */
    private fun createPartFromString(partString: String): RequestBody {
        return RequestBody.create(
            MultipartBody.FORM, partString
        )
    }

    /**
     * True for null, empty or whitespace-only input. For example, "  " gives true and " a " gives
     * false.
     */
    private fun checkIsNull(value: String?): Boolean {
        if (value!=null) {
            if (value.isNotEmpty() && value.isNotBlank()) {
                return false
            } else {
                return true
            }
        } else {
            return true
        }
    }

    /**
     * Saves the current selections, switches, spinner choices and files into
     * uploadResource2DataModel and returns them as JSON under "selectedData" with RESULT_CANCELED,
     * instead of calling the default back behaviour.
     */
    override fun onBackPressed() {
        this.uploadResource2DataModel.run {
            selectedSubjectList = this@UploadResource2Activity.selectedSubjectList
            selectedAccessibleRightList = this@UploadResource2Activity.selectedAccessibleRightList
            allowFeedback =
                findViewById<SwitchCompat>(R.id.switchAllowFeedBack).isChecked
            allowDownload =
                findViewById<SwitchCompat>(R.id.switchAllowDownload).isChecked
            allowEdit =
                findViewById<SwitchCompat>(R.id.switchAllowEdit).isChecked

            isPublishing =
                findViewById<SwitchCompat>(R.id.switchPublishing).isChecked

            // The saved format is the selected format's id. The prompt row or a missing spinner
            // leaves the earlier value in place.
            if (spinnerResourceFormat != null) {
                if (spinnerResourceFormat!!.selectedItemPosition != 0) {
                    resourceFormat =
                        "${resourceFormatList[spinnerResourceFormat!!.selectedItemPosition - 1].id}"
                }
            }
            // The approval status is saved as its display label, which is the form
            // setupApprovalStatus matches on restore.
            if (spinnerApprovalStatus == null || spinnerApprovalStatus!!.selectedItemPosition != 0) {
                approvedStatus = "${spinnerApprovalStatus?.selectedItem}"
            }
            coverImageFile = this@UploadResource2Activity.coverImageFile
            previewImageFile = this@UploadResource2Activity.previewImageFile
            mediaImageFile = this@UploadResource2Activity.mediaImageFile
            isLocked =
                findViewById<AppCompatRadioButton>(R.id.rbYes).isChecked
            isFeatured =
                findViewById<SwitchCompat>(R.id.switchIsFeatured).isChecked
        }
        // Files are written through Gson together with the other fields, and onCreate reads them
        // back with Gson into the same model.
        val gson = Gson()
        val json = gson.toJson(uploadResource2DataModel)
        val intent = Intent()
        intent.putExtra("selectedData", json)
        // RESULT_CANCELED marks that nothing was submitted, while the extra still carries the form
        // state.
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Clearing disposes any request still in flight, so its callbacks do not run against a
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable!!.clear()
    }

}

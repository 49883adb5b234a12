/*
 * Lets the user create a new article or edit an existing one. onCreate reads the category list and
 * an optional edit payload from the intent, setupArticleCategoryList builds the category spinner
 * and fills the form in edit mode, and setupViewClick wires the image and save actions. Choosing a
 * cover image goes through a storage permission request and a file chooser, and ends in
 * fileSelected, which keeps the file only if it passes type and size checks. Saving validates the
 * form and sends a multipart add or edit request; on success the activity finishes with RESULT_OK.
 * Pending requests are held in compositeDisposable and cleared in onDestroy.
 */
package comm.comquas.elibrary.act.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.squareup.picasso.Picasso
import com.tbruyelle.rxpermissions2.RxPermissions

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.UploadResourceErrorModel
import comm.comquas.elibrary.model.home.ArticleCategoryListModel
import comm.comquas.elibrary.model.home.NewsAndAnnouncementDetailModel
import comm.comquas.elibrary.uty.chooser.MyFileChooser
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_article_add.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.HttpException

class ArticleAddActivity : MyBaseActivity(), MyFileChooser.FileSelectedListener {

    /**
     * Built at runtime in setupArticleCategoryList and null until then. Position 0 is a
     * placeholder, so list index = spinner position - 1.
     */
    private var spinnerArticleCategory: Spinner? = null
    private val compositeDisposable = CompositeDisposable()
    /**
     * Lazy, so the Retrofit service is only created on the first request, after the activity
     * exists.
     */
    private val myApiService: ApiService by lazy {
        ProvideRetrofit.create(this)
    }
    private var articleCategoryList: ArrayList<ArticleCategoryListModel> = ArrayList()
    private var isArticleEdit: Boolean = false
    /**
     * Filled only in edit mode from the "selectedData" extra. It supplies the prefill values and
     * the id sent with the edit call.
     */
    private var newsAndAnnouncementDetailModel: NewsAndAnnouncementDetailModel? = null

    /**
     * Null until a file passes the checks in fileSelected. While it is null, no image part is
     * sent.
     */
    private var coverImageFile: File? = null

    /**
     * Limit in whole megabytes, compared against a truncated size: a 2.9 MB file truncates to 2
     * and passes, a 3.0 MB file gives 3 and fails.
     */
    private val maxUploadImageSize = 2
    /**
     * Matched case-sensitively against the end of the path, so a name ending in ".JPG" is
     * rejected.
     */
    private val supportImageType = arrayOf(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tif", ".tiff")

    /**
     * Kept so an earlier dialog can be dismissed before a new one opens, and so doFinally can
     * close it.
     */
    private var loadingDialog: AppCompatDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_add)

        setupToolbar()

        // Without extras, only the error dialog is shown. The spinner is never built and the
        // buttons get no handlers.
        if (intent.extras != null) {
            articleCategoryList = intent.getParcelableArrayListExtra("category")
            isArticleEdit = intent.getBooleanExtra("edit", false)

            if (isArticleEdit) {
                findViewById<Toolbar>(R.id.toolbar).title = "Edit Article"
                // The string is parsed to a JSONObject and back to a string before Gson reads it,
                // so a missing or malformed extra throws here.
                val jSONObjectDetail =
                    JSONObject(intent.extras!!.getString("selectedData"))
                newsAndAnnouncementDetailModel =
                    Gson().fromJson(
                        jSONObjectDetail.toString(),
                        NewsAndAnnouncementDetailModel::class.java
                    )
            }

            // Must run after the detail model is parsed, because edit-mode prefill reads it.
            setupArticleCategoryList(articleCategoryList)
            setupViewClick()
        } else {
            MyDialogUty.showInfoDialog(
                this, null, "", "Error", "Error In pass data.",
                getString(android.R.string.yes)
            )
        }

    }

    private fun setupViewClick() {
        findViewById<CardView>(R.id.cvImage).setSafeOnClickListener {
            checkRunTimePermissionAndPerformAction()
        }

        findViewById<AppCompatButton>(R.id.btnSave).setSafeOnClickListener {
            if (checkIsValid().not()) return@setSafeOnClickListener
            callAddNewAndAnnouncement()
        }
    }

    /**
     * Checks title, then category, then body, and stops at the first failure, marking that field
     * and scrolling the scroll view.
     */
    private fun checkIsValid(): Boolean {
        if (etTitle.text.isEmpty()) {
            etTitle.error = getString(R.string.is_required_formatted, etTitle.hint)
            nsv.scrollTo(0, etTitle.top)
            return false
        } else if (spinnerArticleCategory?.selectedItemPosition == 0) {
            MyApp.showToast("Please select category")
            (spinnerArticleCategory?.selectedView as TextView).error = ""
            nsv.scrollTo(0, etTitle.top)
            return false
        } else if (etBody.text.isEmpty()) {
            etBody.error = getString(R.string.is_required_formatted, etBody.hint)
            nsv.scrollTo(0, etBody.top)
            return false
        }

        return true
    }

    private fun checkRunTimePermissionAndPerformAction() {
        // RxPermissions emits a single true only when both permissions are granted.
        RxPermissions(this).request(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ).subscribe { mGranted ->
            if (mGranted) {
                getCoverImageFile()
            } else {
                Toast.makeText(this, "permission not granted", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun getCoverImageFile() {
        // The chooser reports the picked file back through fileSelected, because this activity is
        // registered as its listener.
        val fileChooser = MyFileChooser(this, "Please Choose File", "")
        fileChooser.setFileListener(this)
        fileChooser.showDialog()
    }

    private fun setupArticleCategoryList(articleCategoryList: ArrayList<ArticleCategoryListModel>?) {
        // Copies into a fresh list, so a null argument leaves an empty category list.
        this.articleCategoryList = ArrayList()
        if (articleCategoryList != null)
            this.articleCategoryList.addAll(articleCategoryList)

        val spinnerList = ArrayList<String>()
        spinnerList.add("-Select Category-")
        this.articleCategoryList.forEach {
            spinnerList.add(MyApp.displayMyanmarFont(it.title).toString())
        }

        spinnerArticleCategory = MyDynamicUty.createSpinner(
            this, MyDynamicUty.llLayoutParamsMatchWarp(), spinnerList, 0, null, R.color.primary_text
        )

        // Finds the stored category by comparing against a model built from its id and name. A
        // match at list index 2 selects position 3. If nothing matches, indexOf gives -1 and the
        // selection falls back to the placeholder at 0.
        if (isArticleEdit) {
            // spinner index is shifted by one because of the placeholder entry
            spinnerArticleCategory?.setSelection(
                (this.articleCategoryList.indexOf(
                    ArticleCategoryListModel(
                        newsAndAnnouncementDetailModel?.data?.categoryId,
                        newsAndAnnouncementDetailModel?.data?.categoryName
                    )
                )) + 1
            )

            etTitle.setText(newsAndAnnouncementDetailModel?.data?.title)
            etBody.setText(newsAndAnnouncementDetailModel?.data?.body)

            // Only a value of 1 checks Yes; any other value leaves the layout's default radio
            // state.
            if (newsAndAnnouncementDetailModel?.data?.published == 1) {
                findViewById<AppCompatRadioButton>(R.id.rbYes).isChecked = true
            }

            // Requires that data and mediumImage are non-null, otherwise this line throws.
            if (newsAndAnnouncementDetailModel?.data?.mediumImage!!.isNotEmpty()) {
                Picasso.get()
                    .load(newsAndAnnouncementDetailModel?.data?.mediumImage)
                    .into(findViewById<AppCompatImageView>(R.id.ivImage))
            }

            tvImage.text = newsAndAnnouncementDetailModel?.data?.mediumImage.toString()

        }

        // The spinner only becomes visible once it is added here. If llCategory is not found, it
        // is not added.
        findViewById<LinearLayoutCompat>(R.id.llCategory)?.addView(spinnerArticleCategory)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = "New Article"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * A null file is ignored. The type is checked before the size, and a rejected file leaves the
     * previous coverImageFile in place.
     */
    override fun fileSelected(file: File?, action: String?) {
        file?.let {

            // Integer division truncates: 2.5 MB is 2621440 bytes, divided by 1024 gives 2560, and
            // by 1024 again gives 2.
            var lengthMb = file.length() / 1024L / 1024L

            if (!checkSupportImageType(file.path)) {
                MyApp.showToast("Cover Image Format not valid!\nSupport format are ${supportImageType.joinToString(", ")}")
                return
            }

            if (lengthMb.toString().toInt() > maxUploadImageSize) {
                MyApp.showToast("Exceeding Maximum File Size(${maxUploadImageSize} MB). Please Try Again.")
                return
            }
            coverImageFile = file
            tvImage.text = file.name
            // Only .jpg and .png files are previewed. Other accepted types show the placeholder,
            // but the file is still uploaded.
            if (file.path.endsWith(".jpg") or file.path.endsWith(".png")) {
                Picasso.get()
                    .load(file)
                    .into(findViewById<AppCompatImageView>(R.id.ivImage))
            } else {
                Picasso.get()
                    .load(R.drawable.placeholder_16_9)
                    .into(findViewById<AppCompatImageView>(R.id.ivImage))
            }
        }
    }

    private fun checkSupportImageType(path: String): Boolean {
        for (s in supportImageType) {
            if (path.endsWith(s))
                return true
        }
        return false
    }

    private fun callAddNewAndAnnouncement() {
        // Without a chosen image, mCoverImage is null and no file part is sent. In edit mode this
        // means no new image. The file goes under the field "uploaded_file".
        val mCoverImage: MultipartBody.Part? = coverImageFile?.let { file ->
            val requestFile: RequestBody =
                RequestBody.create(MediaType.parse("image/*"), file)
            MultipartBody.Part.createFormData("uploaded_file", file.name, requestFile)
        }
        val partMap: MutableMap<String, RequestBody> = mutableMapOf()

        partMap["title"] = createPartFromString(MyApp.convertToUniFont(etTitle.text.toString()))
        // Subtracting 1 skips the placeholder. For example, position 3 maps to list index 2. This
        // relies on checkIsValid having rejected position 0.
        partMap["category_id"] = createPartFromString(
            MyApp.convertToUniFont(
                articleCategoryList[spinnerArticleCategory!!.selectedItemPosition - 1].id.toString()
            )
        )
        partMap["body"] = createPartFromString(MyApp.convertToUniFont(etBody.text.toString()))
        // Published is sent as "1" or "0" depending on the Yes radio button.
        partMap["published"] =
            createPartFromString(MyApp.convertToUniFont(if (rbYes.isChecked) "1" else "0"))
        if (isArticleEdit) {
            // The edit request carries a "_method" form field set to "put".
            partMap["_method"] =
                createPartFromString("put")
        }

        // Any earlier dialog is dismissed first, so only one loading dialog is tracked.
        loadingDialog?.dismiss()
        loadingDialog = MyDialogUty.showLoadingDialog(this)

        // The accept and locale headers are always sent; the authorization headers are added only
        // when isGuest() is false.
        val header: MutableMap<String, String> = mutableMapOf()
        header.putAll(acceptH)
        if (!isGuest())
            header.putAll(authorizationH)
        header.putAll(xAppLocaleH)

        var disposable: Disposable? = null
        if (isArticleEdit) {
            // The id falls back to 0 when the detail model or its id is missing.
            disposable = myApiService.callEditNewAndAnnouncement(
                header, partMap, mCoverImage,
                newsAndAnnouncementDetailModel?.data?.id ?: 0
            )
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // doFinally runs after both success and error, so the loading dialog always
                    // closes.
                    loadingDialog?.dismiss()
                }
                .subscribe({
                    // The caller receives RESULT_OK with "added" set to true, and this screen
                    // closes.
                    val intent = Intent()
                    intent.putExtra("added", true)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }, {
                    var message = it.message
                    if (it is HttpException) {
                        // Only a 422 response is parsed for a server message. Any other error
                        // shows the throwable's own message.
                        if (it.response()?.code() == 422) {
                            // runCatching turns an unreadable error body into null, so the
                            // throwable's message is kept.
                            val model = runCatching {
                                GsonBuilder().create().fromJson(
                                    JSONObject(it.response()?.errorBody()?.string()).toString(),
                                    UploadResourceErrorModel::class.java
                                )
                            }.getOrNull()
                            message = if (model?.message != null) {
                                model.message
                            } else message

                            // When the server reports cover image errors, the first one is
                            // appended on a new line.
                            if (model != null && model.errors != null && model.errors?.coverImage != null && model.errors?.coverImage?.size != 0)
                                message = "$message\n${model.errors?.coverImage?.get(0)}"
                        }
                    }
                    MyDialogUty.showInfoDialog(
                        this, null, "", "Error", message.toString(),
                        getString(android.R.string.yes)
                    )
                })

        } else {
            // Same flow as the edit branch, but without an id or the "_method" field.
            disposable = myApiService.callAddNewAndAnnouncement(header, partMap, mCoverImage)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    loadingDialog?.dismiss()
                }
                .subscribe({
                    val intent = Intent()
                    intent.putExtra("added", true)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }, {
                    var message = it.message
                    if (it is HttpException) {
                        if (it.response()?.code() == 422) {
                            val model = runCatching {
                                GsonBuilder().create().fromJson(
                                    JSONObject(it.response()?.errorBody()?.string()).toString(),
                                    UploadResourceErrorModel::class.java
                                )
                            }.getOrNull()
                            message = if (model?.message != null) {
                                model.message
                            } else message

                            if (model != null && model.errors != null && model.errors?.coverImage != null && model.errors?.coverImage?.size != 0)
                                message = "$message\n${model.errors?.coverImage?.get(0)}"
                        }
                    }
                    MyDialogUty.showInfoDialog(
                        this, null, "", "Error", message.toString(),
                        getString(android.R.string.yes)
                    )
                })
        }

        // Both branches assign disposable, so the non-null assertion holds. Adding it lets
        // onDestroy cancel the request.
        compositeDisposable.add(disposable!!)
    }

    /**
     * Returns the form to a blank state: fields emptied, category back to the placeholder, chosen
     * image dropped, and published set to No.
     */
    private fun cleanAll() {
        etTitle.setText("")
        spinnerArticleCategory?.setSelection(0)
        etBody.setText("")

        coverImageFile = null
        Picasso.get()
            .load(R.drawable.placeholder_16_9)
            .into(findViewById<AppCompatImageView>(R.id.ivImage))
        tvImage.setText("")

        findViewById<AppCompatRadioButton>(R.id.rbNo).isChecked = true
    }


    /**
     * Wraps plain text as a form part with the multipart form media type.
     */
    private fun createPartFromString(partString: String): RequestBody {
        return RequestBody.create(MultipartBody.FORM, partString)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing pending requests stops their callbacks from running against a destroyed
        // activity.
        compositeDisposable.clear()
    }

}

/*
 * Builds the user's profile screen from data stored in Hawk and from the API: header text, action
 * buttons gated by server flags, two paged horizontal lists (uploaded and favourite resources) and
 * a grid of downloaded files. onCreate runs the setup steps in a fixed order, since setupProfile
 * sets canManageResource and isTeacherEducator, which the later uploaded-list and click setup
 * read. Both paged lists follow one pattern: a page counter, a load-more listener that bumps it, a
 * placeholder row for pages past the first, and a response handler that swaps that row for real
 * data. Child screens report back through request codes 88, 107, 177 and 188, and the flags they
 * set decide what onBackPressed returns. Every RxJava subscription goes into one
 * CompositeDisposable, which is cleared in onDestroy.
 */
package comm.comquas.elibrary.act.profile

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.orhanobut.hawk.Hawk
import com.squareup.picasso.Picasso

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.docagov.uty.itf.MyAdapterOnLoadMoreListener
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.DetailActivity
import comm.comquas.elibrary.act.MainActivity
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.act.UploadResource1Activity
import comm.comquas.elibrary.adpt.DownloadedDataAdapter
import comm.comquas.elibrary.adpt.FavouriteListAdapter
import comm.comquas.elibrary.adpt.UploadedAdapter
import comm.comquas.elibrary.adpt.UploadedResourceListAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.FavouriteListModel
import comm.comquas.elibrary.model.LoginModel
import comm.comquas.elibrary.model.MyDummyModel
import comm.comquas.elibrary.model.UploadedResourceListModel
import comm.comquas.elibrary.model.home.MeModel
import comm.comquas.elibrary.uty.FilterEnum
import comm.comquas.elibrary.uty.ResourceEnum
import comm.comquas.elibrary.uty.download.DownloadedDataModel
import comm.comquas.elibrary.uty.download.MyDownloadEnum
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.activity_profile.*

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Activity for the profile screen; the fields below are filled during onCreate and refreshed when
 * child screens return results.
 */
class ProfileActivity : MyBaseActivity() {
    /**
     * Read from Hawk in setupLoginModel and passed to both list fetches; it is lateinit, so
     * setupLoginModel must run before any fetch.
     */
    lateinit var loginModel: LoginModel
    private lateinit var uploadedList: MutableList<MyDummyModel>
    private lateinit var uploadedResourceList: MutableList<UploadedResourceListModel.Data>
    private lateinit var downloadedDataList: MutableList<DownloadedDataModel>
    private lateinit var favouriteList: MutableList<FavouriteListModel.Data>
    private lateinit var uploadedAdapter: UploadedAdapter
    private lateinit var uploadedResourceListAdapter: UploadedResourceListAdapter
    private lateinit var favouriteListAdapter: FavouriteListAdapter
    private lateinit var downloadedDataAdapter: DownloadedDataAdapter
    /**
     * Set when the edit screen returns RESULT_OK; onBackPressed then reports RESULT_OK to the
     * caller.
     */
    private var isUpdateProfileSuccess = false
    /**
     * Kept so that callSearchFilter can dismiss a dialog that is still showing before it opens a
     * new one, and dismiss it again when the request chain ends.
     */
    private var loadingDialog: AppCompatDialog? = null
    /**
     * Holds every request subscription made here, so onDestroy can drop pending callbacks in one
     * step.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Built lazily on first use, with this activity passed to ProvideRetrofit.create.
     */
    private val myApiService: ApiService by lazy {
        ProvideRetrofit.create(this)
    }
    /**
     * Page counters for the two paged lists, starting at 1. The load-more listeners increment
     * them, and each successful response overwrites them with the server's currentPage.
     */
    var pageUploadedResource = 1
    var pageFavouriteResource = 1
    /**
     * Starts true; setupMangeResource clears it when the manage-resources flag is not 1, and
     * onCreate then skips fetching the uploaded list.
     */
    private var canManageResource = true
    /**
     * Set by setupViewUser for the teacher_educator type; setupViewClick reads it to hide the
     * manage-article button.
     */
    private var isTeacherEducator = false
    /**
     * True after a language switch, whether made on this screen or carried over through a restart;
     * it makes back navigation relaunch MainActivity in a fresh task.
     */
    private var languageIsChanged = false
    /**
     * Filled from the article list screen's "added" extra and passed back to the caller on back
     * navigation.
     */
    private var addNewArticle = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // Must be created before any setup step below, because the list setups subscribe to
        // requests straight away.
        compositeDisposable = CompositeDisposable()
        // A restart after a language change carries the flag over, see restartActivity.
        languageIsChanged = intent.getBooleanExtra("languageIsChanged", false)

        setupToolbar()
        setupLoginModel()
        setupProfile()
        // canManageResource is already settled here, because setupProfile on the line above calls
        // setupMangeResource.
        if (canManageResource)
            setupUploadedResources()
        setupFavouriteResources()
        setupDownloadedData()
        setupSelectedLanguage()
        setupViewClick()
    }

    /**
     * Shows the flag and label of the stored language. Only an exact match with the English marker
     * string shows English; any other stored value shows Myanmar.
     */
    private fun setupSelectedLanguage() {
        if (Hawk.get("selected_language", "") == this.resources.getString(R.string.selectedEnglishLanguage)) {
            ivSelectedLanguage.setImageResource(R.mipmap.ic_uk_round)
            tvSelectedLanguage.text = getString(R.string.language_english)
        } else {
            ivSelectedLanguage.setImageResource(R.mipmap.ic_myanmar_round)
            tvSelectedLanguage.text = getString(R.string.language_myanmar)
        }
    }

    /**
     * Stores the picked language, unless it is already stored, then refetches filter data and
     * restarts the screen. languageIsChanged makes back navigation rebuild the whole app.
     */
    fun languageChange(toEnglish: Boolean) {
        // Compares "stored language is English" with the requested choice. For example, English
        // stored and toEnglish true gives true == true, so the method returns with no refetch or
        // restart; Myanmar stored and toEnglish true gives false == true, so it goes on.
        if ((Hawk.get("selected_language", "") == this.resources.getString(R.string.selectedEnglishLanguage)) == toEnglish) return
        if (!toEnglish) {
            Hawk.put("selected_language", this.resources.getString(R.string.selectedMyanmarLanguage))
            ivSelectedLanguage.setImageResource(R.mipmap.ic_myanmar_round)
            tvSelectedLanguage.text = getString(R.string.language_myanmar)
        } else {
            Hawk.put("selected_language", this.resources.getString(R.string.selectedEnglishLanguage))
            ivSelectedLanguage.setImageResource(R.mipmap.ic_uk_round)
            tvSelectedLanguage.text = getString(R.string.language_english)
        }
        // The refetch runs asynchronously and its callback calls restartActivity.
        // languageIsChanged is set on the next line, before that main-thread callback can run, so
        // the restart intent carries the flag.
        callSearchFilter()
        languageIsChanged = true
    }

    private fun setupViewClick() {
        llSelectedLanguage.setOnClickListener {
            // Builds a two-item menu anchored to the language row. Item ids 0 and 1 are mapped to
            // English and Myanmar in the click listener below.
            val popup = PopupMenu(this, llSelectedLanguage, Gravity.RIGHT)
            popup.menu.add(1, 0, 0, getString(R.string.language_english))
                .setIcon(R.mipmap.ic_uk_round)
            popup.menu.add(1, 1, 1, getString(R.string.language_myanmar))
                .setIcon(R.mipmap.ic_myanmar_round)
            try {
                // force the popup menu to show its icons
                val field = PopupMenu::class.java.getDeclaredField("mPopup")
                field.isAccessible = true
                val menuPopupHelper = field.get(popup)
                val setForceIcons =
                    menuPopupHelper.javaClass.getDeclaredMethod(
                        "setForceShowIcon",
                        Boolean::class.javaPrimitiveType
                    )
                setForceIcons.invoke(menuPopupHelper, true)
            } catch (e: Exception) {
            }

            popup.show()
            // The listener is attached after show(), but it is only consulted when an item is
            // tapped, so the order is harmless. Returning true marks every tap as handled.
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    0 -> {
                        languageChange(true)
                    }
                    1 -> {
                        languageChange(false)
                    }
                }
                true
            }
        }
        // Relies on setupViewUser having already run during setupProfile. A student_teacher
        // account gets the listener, but the button stays hidden because setupViewUser set it to
        // GONE.
        if (isTeacherEducator) {
            btnManageArticle.visibility = View.GONE
        } else {
            btnManageArticle.setSafeOnClickListener {
                // Request code 88; onActivityResult reads the "added" extra from this screen's
                // result.
                startActivityForResult(
                    Intent(
                        this,
                        ArticleListActivity::class.java
                    ), 88
                )
            }
        }
    }

    /**
     * Loads the stored list of downloads, drops entries whose files no longer exist, saves the
     * pruned list back and shows the rest in a grid.
     */
    private fun setupDownloadedData() {
        // The empty list is the default that Hawk returns when nothing is stored under the key.
        downloadedDataList = ArrayList()
        downloadedDataList =
            Hawk.get(
                MyDownloadEnum.DOWNLOADED_DATA_MODEL.toString(),
                downloadedDataList
            )

        // Iterates over a copy made by toList(), so removing from downloadedDataList inside the
        // loop cannot break the iteration.
        downloadedDataList.toList().forEach {
            val isExists = File(it.filePath.toString()).exists()
            if (!isExists) {
                // delete file path downloaded data
                downloadedDataList.remove(it)
            }
        }

        // save the remaining downloaded data
        Hawk.put(MyDownloadEnum.DOWNLOADED_DATA_MODEL.toString(), downloadedDataList)

        // The heading is only ever made visible here, never hidden, so its layout default applies
        // when the list is empty.
        if (downloadedDataList.isNotEmpty()) {
            tvDownloaded.visibility = View.VISIBLE
        }
        downloadedDataAdapter = DownloadedDataAdapter(downloadedDataList, object : MyRecyclerViewRowClickListener {
            // open file to display
            override fun onRowClicked(position: Int) {
                // Rows with a blank path are ignored instead of being handed to openFile.
                if (downloadedDataList[position].filePath.toString().isNotBlank())
                    openFile(downloadedDataList[position].filePath.toString())
            }

        })
        // The infix "and" binds tighter than >=, so the masked size class is compared. Large and
        // xlarge screens get 3 columns and every other size gets 2.
        if (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            rvDownloaded.layoutManager = GridLayoutManager(this,3,GridLayoutManager.VERTICAL,false)
        } else {
            rvDownloaded.layoutManager = GridLayoutManager(this,2,GridLayoutManager.VERTICAL,false)
        }
        rvDownloaded.isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(rvUpload, false)
        rvDownloaded.adapter = downloadedDataAdapter
        downloadedDataAdapter.notifyDataChanged()
    }

    // Setup -> ToolBar
    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Routes toolbar navigation through onBackPressed, so the up arrow returns the same
        // results as the back key.
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupLoginModel() {
        loginModel = LoginModel()
        // A new empty LoginModel is the default when nothing is stored under this key.
        loginModel = Hawk.get("SVYt2wf3y9ETg6FN", loginModel)
    }

    // Setup -> Profile
    private fun setupProfile() {
        // An empty MeModel is the default, so data may be null; every read below uses safe calls
        // for that reason.
        val myMeModel = Hawk.get("LJKW4nDrCnkfjQKD", MeModel())
        // Loads the thumbnail only when one is present. Otherwise the view keeps whatever it
        // showed before, which matters when this method runs again after an edit.
        if (myMeModel.data?.thumbImage?.isNotEmpty() == true)
            Picasso.get()
                .load(myMeModel.data?.thumbImage)
                .into(ivProfile)
        tvProfileTitle1.text = myMeModel.data?.name
        var info = ""
        try {
            val pattern = "yyyy-MM-dd HH:mm:ss"
            val simpleDateFormat = SimpleDateFormat(pattern, Locale.ENGLISH)
            // A missing date parses as an empty string and throws ParseException, which leaves
            // info empty. A value in the form "yyyy-MM-dd HH:mm:ss" becomes "Since: yyyy-MM-dd",
            // with the time dropped.
            val date =
                simpleDateFormat.parse(
                    myMeModel.data?.createdAt?.date ?: ""
                )
            val dateAgoText = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date)
            info = "Since: $dateAgoText"
        } catch (e: ParseException) {
        }
        // Extra lines are appended with a leading newline, so without a date the text begins with
        // one; for example, only a type "X" gives "\nType: X".
        if (myMeModel.data?.typeName?.isNotEmpty() == true) {
            info += "\nType: ${myMeModel.data?.typeName}"
        }
        if (myMeModel.data?.ecCollegeName?.isNotEmpty() == true) {
            info += "\nEducation College: ${myMeModel.data?.ecCollegeName}"
        }
        tvProfileTitle2.text = info
        // logic of button manage
        setupApprovalRequest(myMeModel)
        setupMangeResource(myMeModel)
        setupManageUser(myMeModel)
        setupViewUser(myMeModel)
    }


    /**
     * Shows the approval-request button only when the server flag allows it; otherwise its layout
     * visibility is left as is.
     */
    private fun setupApprovalRequest(meModel: MeModel) {
        if (logicOfApprovalRequest(meModel)) {
            btnApprovalRequest.visibility = View.VISIBLE
            btnApprovalRequest.setSafeOnClickListener {
                startActivity(
                    Intent(
                        this,
                        ManageResourceActivity::class.java
                    )
                )
            }
        }
    }

    private fun setupMangeResource(meModel: MeModel) {
        if (logicOfUploadResource(meModel)) {
            btnUploadResource.visibility = View.VISIBLE
            btnUploadResource.setSafeOnClickListener {
                // Request code 177; an OK result reloads the uploaded list. The ResourceUpload
                // mode travels under the enum's simple class name as its key.
                startActivityForResult(
                    Intent(
                        this,
                        UploadResource1Activity::class.java
                    ).putExtra(
                        ResourceEnum::class.java.simpleName,
                        ResourceEnum.ResourceUpload.toString()
                    ), 177
                )
            }
        } else {
            canManageResource = false
        }
    }

    private fun setupManageUser(meModel: MeModel) {
        if (logicOfManageUser(meModel)) {
            btnManageUser.visibility = View.VISIBLE
            btnManageUser.setSafeOnClickListener {
                startActivity(
                    Intent(
                        this,
                        MangeUserActivity::class.java
                    )
                )
            }
        }
    }

    private fun setupViewUser(meModel: MeModel) {
        // The type is lowercased before comparing, so any letter case matches; a null type matches
        // neither branch and changes nothing.
        if (meModel.data?.type?.toLowerCase() == "teacher_educator") {
            isTeacherEducator = true
            btnViewUser.visibility = View.VISIBLE
            btnViewUser.setSafeOnClickListener {
                startActivity(
                    Intent(
                        this,
                        ViewUserActivity::class.java
                    )
                )
            }

        } else if (meModel.data?.type?.toLowerCase() == "student_teacher") {
            btnManageArticle.visibility = View.GONE
        }
    }

    /**
     * The flag must be exactly 1; a null flags object, a null field or any other number gives
     * false. The two checks below follow the same rule.
     */
    private fun logicOfApprovalRequest(meModel: MeModel): Boolean {
        if (meModel.data?.flags?.showApprovalRequestsPage == 1)
            return true
        return false
    }

    private fun logicOfUploadResource(meModel: MeModel): Boolean {
        if (meModel.data?.flags?.showManageResourcesPage == 1)
            return true
        return false
    }

    private fun logicOfManageUser(meModel: MeModel): Boolean {
        if (meModel.data?.flags?.showManageUsersPage == 1)
            return true
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.profile_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_edit -> {
                startActivityForResult(
                    Intent(
                        this,
                        ProfileEditActivity::class.java
                    ), 188
                )
                true
            }
            R.id.action_change_password -> {
                startActivity(
                    Intent(
                        this,
                        ChangePasswordActivity::class.java
                    )
                )
                true
            }
            R.id.action_notification -> {
                // Returns to the caller with a "notification" extra set to true and closes this
                // screen, so the caller decides what to open.
                val i = Intent()
                i.putExtra("notification", true)
                setResult(RESULT_OK, i)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // 188 is the profile edit screen; on OK the header and buttons are rebuilt from the
            // updated stored profile.
            188 -> {
                if (resultCode == RESULT_OK) {
                    setupProfile()
                    isUpdateProfileSuccess = true
                }
            }
            177 -> {
                if (resultCode == RESULT_OK) {
                    setupUploadedResources()
                }
            }
            // 107 comes from a row tap in either list. On RESULT_CANCELED both lists reload from
            // page 1. The favourites page counter is reset here because setupFavouriteResources
            // does not reset it; setupUploadedResources resets its own.
            107 -> {
                if (resultCode == RESULT_CANCELED) {
                    pageFavouriteResource = 1
                    setupFavouriteResources()
                    setupUploadedResources()
                }
            }
            // 88 is the article list screen; its "added" flag is kept for onBackPressed.
            88 -> {
                addNewArticle = data!!.getBooleanExtra("added",false)
            }
        }
    }

    // Dummy data for the uploaded list
    private fun callUploadResources() {
        uploadedList = ArrayList()
        uploadedAdapter =
            UploadedAdapter(uploadedList, object : MyRecyclerViewRowClickListener {
                override fun onRowClicked(position: Int) {
                    uploadedAdapter.selectedItem()
                    startActivity(
                        Intent(
                            this@ProfileActivity,
                            DetailActivity::class.java
                        )
                    )
                }
            })
        rvUpload.setHasFixedSize(true)
        rvUpload.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvUpload.isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(rvUpload, false)
        rvUpload.adapter = uploadedAdapter
        val listDummy = ArrayList<MyDummyModel>()
        listDummy.add(
            MyDummyModel(
                1,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                2,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                3,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                4,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                5,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                6,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                7,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                8,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                9,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                10,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                11,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                12,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                13,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                14,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                15,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                16,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                17,
                "Book Name",
                "Category"
            )
        )
        listDummy.add(
            MyDummyModel(
                18,
                "Book Name",
                "Category"
            )
        )
        uploadedList.addAll(listDummy)
        uploadedAdapter.notifyDataChanged()
    }

    // Uploaded resources list
    private fun setupUploadedResources() {
        rvUpload.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvUpload.isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(rvUpload, false)
        pageUploadedResource = 1
        uploadedResourceList = ArrayList()
        uploadedResourceListAdapter =
            UploadedResourceListAdapter(uploadedResourceList, object :
                MyRecyclerViewRowClickListener {
                override fun onRowClicked(position: Int) {
                    // Opens the detail screen with request code 107 and the row's id, plus
                    // fromDashBoard set to true.
                    startActivityForResult(
                        Intent(
                            this@ProfileActivity,
                            DetailActivity::class.java
                        ).putExtra("id", uploadedResourceList[position].id)
                            .putExtra("fromDashBoard", true), 107
                    )
                }
            })
        uploadedResourceListAdapter.setLoadMoreListener(object : MyAdapterOnLoadMoreListener {
            override fun onLoadMore() {
                // Posting defers the page bump and fetch until the RecyclerView has finished the
                // pass that fired load-more, so the adapter is not changed in the middle of that
                // pass.
                rvUpload.post {
                    pageUploadedResource += 1
                    callUploadedResourceList(loginModel)
                }
            }
        })
        rvUpload.adapter = uploadedResourceListAdapter
        callUploadedResourceList(loginModel)
    }

    /**
     * Fetches one page of uploaded resources and merges it into uploadedResourceList.
     */
    fun callUploadedResourceList(loginModel: LoginModel) {
        // Pages after the first get a placeholder row at the end, which the response handler
        // removes. For example, with 10 rows loaded, page 2 adds a placeholder at index 10; the
        // response removes it, then appends the new rows.
        if (pageUploadedResource >= 2) {
            // placeholder row for the load-more indicator
            uploadedResourceList.add(UploadedResourceListModel.Data(isLoadMore = true))
            uploadedResourceListAdapter.notifyItemInserted(uploadedResourceList.size - 1)
        }
        // The inherited header maps are merged in a fixed order; the authorization headers are
        // left out for guests.
        val hHashMap = LinkedHashMap<String, String>()
        hHashMap.putAll(acceptH)
        if (!isGuest)
            hHashMap.putAll(authorizationH)
        hHashMap.putAll(xAppLocaleH)
        compositeDisposable.add(
            myApiService.callUploadedResourceList(hHashMap, pageUploadedResource)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // The progress bar shows while the request runs and is hidden again when it
                    // ends, whether it succeeds or fails.
                    pbProgressBar.visibility = View.VISIBLE
                }
                .doAfterTerminate {
                    pbProgressBar.visibility = View.GONE
                }
                .doFinally {
                    pbProgressBar.visibility = View.GONE
                }
                .subscribe(
                    { responseData ->
                        if (responseData?.meta?.currentPage != null) {
                            pageUploadedResource = responseData.meta.currentPage!!
                            // On the first page the rows are appended to the empty list, and the
                            // heading appears only if rows arrived.
                            if (pageUploadedResource == 1) {
                                uploadedResourceList.addAll(responseData.data!!)
                                uploadedResourceListAdapter.notifyDataChanged()
                                if (responseData.data!!.isNotEmpty()) {
                                    tvUploadedResource.visibility = View.VISIBLE
                                }
                            } else {
                                // On later pages the placeholder is removed first. An empty page
                                // tells the adapter there is no more data, so load-more stops
                                // firing.
                                uploadedResourceList.removeAt(uploadedResourceList.size - 1)
                                if ((responseData.data?.size ?: 0) != 0) {
                                    uploadedResourceList.addAll(responseData.data!!)
                                } else {
                                    uploadedResourceListAdapter.setMoreDataAvailable(false)
                                }
                                uploadedResourceListAdapter.notifyDataChanged()
                            }
                        }
                    },
                    { error ->
                        val errorMessage = error.message.toString()
                        if (error is HttpException && error.response() != null) {
                            if (error.response()!!.code() == 422) {
                                // parse the validation error body
                                val jsonObject = runCatching {
                                    JSONObject(error.response()?.errorBody()?.string())
                                }.getOrNull()
                            }
                        }
                        // The dialog shows the throwable's own message, whatever the error type or
                        // status code.
                        MyDialogUty.showInfoDialog(this, null, "", "Error", errorMessage, getString(android.R.string.yes))
                    }
                )
        )
    }

    /**
     * Builds a new favourites list and adapter in the same way as the uploaded list. It leaves
     * pageFavouriteResource as it is, so callers that reload must reset it first.
     */
    private fun setupFavouriteResources() {
        rvFavourite.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvFavourite.isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(rvFavourite, false)
        favouriteList = ArrayList()
        favouriteListAdapter =
            FavouriteListAdapter(favouriteList, object : MyRecyclerViewRowClickListener {
                override fun onRowClicked(position: Int) {
                    // Favourite rows also open the detail screen with request code 107, so
                    // returning from either list reloads both.
                    startActivityForResult(
                        Intent(
                            this@ProfileActivity,
                            DetailActivity::class.java
                        ).putExtra("id", favouriteList[position].id), 107
                    )
                }
            })
        favouriteListAdapter.setLoadMoreListener(object : MyAdapterOnLoadMoreListener {
            override fun onLoadMore() {
                rvFavourite.post {
                    pageFavouriteResource += 1
                    callFavouriteList(loginModel)
                }
            }
        })
        rvFavourite.adapter = favouriteListAdapter
        callFavouriteList(loginModel)
    }

    /**
     * Fetches one page of favourites and merges it the same way as callUploadedResourceList,
     * including the placeholder row for pages 2 and up.
     */
    fun callFavouriteList(loginModel: LoginModel) {
        if (pageFavouriteResource >= 2) {
            // placeholder row for the load-more indicator
            favouriteList.add(FavouriteListModel.Data(isLoadMore = true))
            favouriteListAdapter.notifyItemInserted(favouriteList.size - 1)
        }
        val hHashMap = LinkedHashMap<String, String>()
        hHashMap.putAll(acceptH)
        if (!isGuest)
            hHashMap.putAll(authorizationH)
        hHashMap.putAll(xAppLocaleH)
        compositeDisposable.add(
            myApiService.callFavouriteList(hHashMap, pageFavouriteResource)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    pbProgressBar.visibility = View.VISIBLE
                }
                .doAfterTerminate {
                    pbProgressBar.visibility = View.GONE
                }
                .doFinally {
                    pbProgressBar.visibility = View.GONE
                }
                .subscribe(
                    { responseData ->
                        if (responseData?.meta?.currentPage != null) {
                            // The server's currentPage replaces the local counter before the
                            // first-page and next-page branches are chosen.
                            pageFavouriteResource = responseData.meta.currentPage!!
                            if (pageFavouriteResource == 1) {
                                favouriteList.addAll(responseData.data!!)
                                favouriteListAdapter.notifyDataChanged()
                                if (responseData.data!!.isNotEmpty()) {
                                    tvFavouriteResource.visibility = View.VISIBLE
                                }
                            } else {
                                // Drops the placeholder row. An empty page clears
                                // isMoreDataAvailable so that no further page is requested.
                                favouriteList.removeAt(favouriteList.size - 1)
                                if ((responseData.data?.size ?: 0) != 0) {
                                    favouriteList.addAll(responseData.data!!)
                                } else {
                                    favouriteListAdapter.isMoreDataAvailable = false
                                }
                                favouriteListAdapter.notifyDataChanged()
                            }
                        }

                    },
                    { error ->
                        val errorMessage = error.message.toString()
                        if (error is HttpException && error.response() != null) {
                            if (error.response()!!.code() == 422) {
                                // parse the validation error body
                                val jsonObject = runCatching {
                                    JSONObject(error.response()?.errorBody()?.string())
                                }.getOrNull()
                            }
                        }
                        // Shows the throwable's message in an info dialog.
                        MyDialogUty.showInfoDialog(this, null, "", "Error", errorMessage, getString(android.R.string.yes))
                    }
                )
        )
    }

    // Open a downloaded file
    private fun openFile(fileName: String) {
        // Opens a downloaded file in another app through a content URI. The authority string must
        // match the FileProvider declared in the manifest, and getUriForFile throws
        // IllegalArgumentException for a file outside its configured paths.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data =
            FileProvider.getUriForFile(
                this,
                "comm.comquas.elibrary.fileprovider",
                File(fileName)
            )
        // Without this grant the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    /**
     * Refetches the filter lists in the newly chosen language and stores each one in Hawk, then
     * restarts the screen whether or not the chain succeeds.
     */
    private fun callSearchFilter() {
        // Unlike the list fetches, this header map has no accept headers: only authorization (for
        // non-guests) and locale.
        val hHashMap = LinkedHashMap<String, String>()
        if (!isGuest)
            hHashMap.putAll(authorizationH)
        hHashMap.putAll(xAppLocaleH)
        loadingDialog?.dismiss()
        loadingDialog = MyDialogUty.showLoadingDialog(this)
        compositeDisposable.add(
            myApiService.callYearStudyTeachingList(hHashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    Hawk.put(FilterEnum.FilterYearStudyTeaching.toString(), it)
                    myApiService.callSubjectList(hHashMap)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }
                .flatMap {
                    Hawk.put(FilterEnum.FilterSubject.toString(), it)
                    myApiService.callLicenseList(hHashMap)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }
                .flatMap {
                    Hawk.put(FilterEnum.FilterLicense.toString(), it)
                    Hawk.delete(FilterEnum.SelectedHistoryLicensePosition.toString())
                    myApiService.callResourceFormatList(hHashMap)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }
                .flatMap {
                    Hawk.put(FilterEnum.FilterResourceFormat.toString(), it)
                    Hawk.delete(FilterEnum.SelectedHistoryResourceFormatPosition.toString())
                    myApiService.callAccessibleRight(hHashMap)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }
                .subscribe(
                    {
                        Hawk.put(FilterEnum.AccessibleRight.toString(), it)
                        loadingDialog?.dismiss()
                        restartActivity()
                    },
                    {
                        loadingDialog?.dismiss()
                        restartActivity()
                    }
                )
        )
    }

    /**
     * Re-launches this screen with its own intent so the layout is rebuilt under the new language;
     * the fade animations replace the default transition. The intent carries languageIsChanged, so
     * back navigation from the new screen still rebuilds the app.
     */
    fun restartActivity() {
        // putExtra changes this activity's own intent and returns it, so the relaunch keeps every
        // original extra plus the flag.
        val intent = intent.putExtra("languageIsChanged", languageIsChanged)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in_lang, R.anim.fade_out_lang)
    }

    /**
     * The checks run in priority order: a profile update wins over a language change, which wins
     * over an added article. For example, after both an edit and a language switch, the caller
     * only receives RESULT_OK and MainActivity is not relaunched.
     */
    override fun onBackPressed() {
        if (isUpdateProfileSuccess) {
            setResult(RESULT_OK, Intent())
            finish()
        } else if (languageIsChanged) {
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes every screen in the task and starts
            // MainActivity fresh, so the whole app is rebuilt in the new language.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else if (addNewArticle) {
            // Tells the caller that an article was added, using the same "added" extra that the
            // article list screen returns.
            val intent = Intent()
            intent.putExtra("added",true)
            setResult(RESULT_OK, intent)
            finish()
        } else
            super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes pending requests, so their callbacks cannot touch views of a destroyed
        // activity.
        compositeDisposable.clear()
    }
}
